/*
 * Loads the gift list for a broadcaster and stores it only if the session attempt it was loaded
 * for is still active.
 */
package com.lannorix.live

internal class ReconnectGifts(
    private val activity: LiveActivity,
    private val broadcaster: String,
    private val attempt: Int,
) : suspend () -> Unit {
    override suspend fun invoke() {
        val payload = activity.api.request("/api/gifts?hostId=${encode(broadcaster)}")
        val gifts = objects(payload.optJSONArray("gifts"))
        if (activity.isActiveSession(attempt)) activity.gifts = gifts
    }
}
