/*
 * Handles a send tap: it trims the input, ignores empty text or an unjoined room, disables the
 * button and starts the send for the current room.
 */
package com.lannorix.live

import android.widget.Button
import android.widget.EditText
import kotlin.jvm.internal.Ref

internal class BuildScreenSendClick(
    private val input: EditText,
    private val activity: LiveActivity,
    private val send: Ref.ObjectRef<Button>,
) : () -> Unit {
    override fun invoke() {
        val message = input.text.toString().trim()
        if (message.isEmpty() || !activity.joined) return

        val id = activity.roomId
        send.element!!.isEnabled = false
        activity.runAction(BuildScreenSend(activity, id, message, input, send))
    }
}
