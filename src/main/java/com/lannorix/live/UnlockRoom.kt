package com.lannorix.live

import org.json.JSONObject

internal class UnlockRoom(
    private val activity: LiveActivity,
) : suspend () -> Unit {
    override suspend fun invoke() {
        try {
            val payload = activity.api.request(activity.route(activity.roomId, "access"), json()) as JSONObject
            // Local info is updated at once for the timer; expiresAt becomes 0 when absent.
            activity.info.put("hasAccess", true).put("ticketLocked", false)
                .put("accessExpiresAt", payload.optLong("expiresAt"))
            activity.updateTimer()
            activity.reconnect()
        } catch (error: ApiError) {
            if (error.status == 402) activity.insufficient() else activity.error(error)
        }
    }
}
