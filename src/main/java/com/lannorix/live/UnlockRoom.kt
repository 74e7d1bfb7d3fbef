/*
 * Buys access to the current room, marks it unlocked with the returned expiry, then refreshes the
 * timer and reconnects.
 */
package com.lannorix.live

internal class UnlockRoom(
    private val activity: LiveActivity,
) : suspend () -> Unit {
    override suspend fun invoke() {
        try {
            val id = activity.roomId
            val payload = activity.api.request(activity.route(id, "access"), json())
            // The reply is dropped if the user left the room during the request.
            if (activity.roomId != id) return
            activity.info.put("hasAccess", true).put("ticketLocked", false)
                .put("accessExpiresAt", payload.optLong("expiresAt"))
            activity.updateTimer()
            activity.reconnect()
        } catch (error: ApiError) {
            if (error.status == 402) activity.insufficient() else activity.error(error)
        }
    }
}
