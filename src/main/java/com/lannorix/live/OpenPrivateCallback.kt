/*
 * Checks the typed minutes, keeps one request key per room, and asks the user to confirm the price
 * before starting the private request.
 */
package com.lannorix.live

import android.app.AlertDialog
import android.widget.EditText
import java.util.UUID
import kotlin.jvm.internal.Ref

internal class OpenPrivateCallback(
    private val minutes: EditText,
    private val minimum: Int,
    private val activity: LiveActivity,
    private val price: Int,
    private val sheet: Ref.ObjectRef<AlertDialog>,
) : () -> Unit {
    override fun invoke() {
        val value = minutes.text.toString().toIntOrNull()
        // Accepts only whole numbers from minimum to 120 inclusive; with minimum 10, both 9 and
        // 121 are rejected.
        if (value == null || value !in minimum..120) {
            activity.flash("请输入 $minimum 至 120 分钟")
            return
        }

        val id = activity.roomId
        // The key is reused while the user stays in the same room, so repeated attempts send the
        // same requestKey; a new room or a cleared key gets a fresh UUID.
        if (activity.bookingRoom != id || activity.bookingKey.isBlank()) {
            activity.bookingRoom = id
            activity.bookingKey = UUID.randomUUID().toString()
        }

        val key = activity.bookingKey
        AlertDialog.Builder(activity)
            .setTitle("支付 ${money(value.toLong() * price)} 金币？")
            .setNegativeButton("取消", null)
            .setPositiveButton("支付") { _, _ ->
                if (activity.pending || activity.roomId != id) return@setPositiveButton
                activity.pending = true
                activity.updatePrivateButton()
                sheet.element!!.dismiss()
                activity.runAction(OpenPrivateRequest(activity, id, value, key))
            }
            .show()
    }
}
