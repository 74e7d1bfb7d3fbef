/*
 * Sends one chat message to a room and updates the screen only if that room is still open.
 */
package com.lannorix.live

import android.widget.Button
import android.widget.EditText
import kotlin.jvm.internal.Ref

internal class BuildScreenSend(
    private val activity: LiveActivity,
    private val id: String,
    private val message: String,
    private val input: EditText,
    private val send: Ref.ObjectRef<Button>,
) : suspend () -> Unit {
    override suspend fun invoke() {
        try {
            val data = activity.api.request(activity.route(id, "chat"), json("text" to message))
            if (activity.roomId == id) {
                // Clears the field only if it still holds the sent text, so anything typed
                // meanwhile is kept.
                if (input.text.toString().trim() == message) input.text.clear()
                data.optJSONObject("message")?.let(activity::appendMessage)
            }
        } finally {
            // Runs even when the request fails, undoing the disable done before sending.
            send.element!!.isEnabled = true
        }
    }
}
