package com.lannorix.live

import org.json.JSONObject

internal class SendGift(
    private val activity: LiveActivity,
    private val id: String,
    private val gift: JSONObject,
) : suspend () -> Unit {
    override suspend fun invoke() {
        try {
            val payload = activity.api.request(
                activity.route(id, "gift"),
                json("giftId" to gift.optString("id"), "quantity" to 1),
            )
            // The room's info is taken only if the user is still in the room the gift went to.
            if (activity.roomId == id) payload.optJSONObject("live")?.let(activity::updateInfo)
            activity.flash("礼物已送出")
        } catch (error: ApiError) {
            // 402 shows the insufficient-balance prompt; non-API exceptions are not caught here.
            if (error.status == 402) activity.insufficient() else activity.error(error)
        }
    }
}
