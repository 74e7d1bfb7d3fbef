/*
 * Sends a one-to-one request for a room and applies the reply only if that room is still open;
 * failures clear the pending flag and refresh the button.
 */
package com.lannorix.live

import java.util.concurrent.CancellationException

internal class OpenPrivateRequest(
    private val activity: LiveActivity,
    private val id: String,
    private val minutes: Int,
    private val key: String,
) : suspend () -> Unit {
    override suspend fun invoke() {
        try {
            val payloadBody = activity.api.request(
                activity.route(id, "one-to-one"),
                json("minutes" to minutes, "requestKey" to key),
            )
            if (activity.roomId != id) return
            val roomRequest = payloadBody.getJSONObject("request")
            // A blank key makes the next confirm create a fresh one.
            activity.bookingKey = ""
            activity.balance = payloadBody.optLong("balance", activity.balance)
            // Pending stays set only while the server reports the request as pending; an accepted
            // request moves the user to the returned room.
            activity.pending = roomRequest.optString("status") == "pending"
            activity.updatePrivateButton()
            if (roomRequest.optString("status") == "accepted") {
                activity.switchRoom(roomRequest.optString("roomId"))
            } else {
                activity.flash("申请已提交")
            }
        } catch (error: ApiError) {
            activity.pending = false
            activity.updatePrivateButton()
            // A 402 is handled by insufficient(), and any other status by error().
            if (error.status == 402) activity.insufficient() else activity.error(error)
        } catch (error: Exception) {
            // Cancellation is rethrown so a cancelled action leaves the screen as it is.
            if (error is CancellationException) throw error
            activity.pending = false
            activity.updatePrivateButton()
            activity.error(error)
        }
    }
}
