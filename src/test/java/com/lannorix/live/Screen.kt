package com.lannorix.live

import android.app.Activity
import android.app.Dialog
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import com.lannorix.live.server.Server
import java.time.Duration
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

/** Starts the server stand-in and points the app's server setting at it. */
internal fun serve(): Server = Server().also {
    RuntimeEnvironment.getApplication().getSharedPreferences("fstream", 0).edit().putString("server", it.start()).commit()
}

/**
 * Runs the main looper, with its clock, while the server's threads answer, until done holds; it
 * fails after about 15 seconds. Without done it runs for the given time of the looper's clock.
 */
internal fun settle(millis: Long = 15_000, done: (() -> Boolean)? = null) {
    repeat((millis / 100).toInt()) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
        if (done?.invoke() == true) return
        Thread.sleep(10)
    }
    if (done != null) throw AssertionError("what the test waits for did not come")
}

internal fun views(root: View): List<View> =
    listOf(root) + if (root is ViewGroup) (0 until root.childCount).flatMap { views(root.getChildAt(it)) } else emptyList()

/** The texts that root shows, one per text view. */
internal fun texts(root: View) = views(root).filter { it.isShown && it is TextView && it.text.isNotEmpty() }.map { (it as TextView).text.toString() }

internal fun Activity.root(): View = window.decorView

internal fun dialog(): Dialog? = ShadowDialog.getLatestDialog()?.takeIf { it.isShowing }

internal fun View.shows(text: String) = texts(this).any { text in it }

/** The shown text view whose text is text, or that holds it. */
internal fun View.find(text: String): TextView =
    views(this).filter { it.isShown && it is TextView }.map { it as TextView }.let { all ->
        all.firstOrNull { it.text.toString() == text } ?: all.firstOrNull { text in it.text.toString() } ?: throw AssertionError("no \"$text\" in ${texts(this)}")
    }

internal fun View.tap(text: String) = find(text).also { check(it.isEnabled) { "\"$text\" is disabled" } }.performClick()

internal fun View.fill(hint: String, value: String) =
    views(this).filterIsInstance<EditText>().first { it.hint.toString() == hint }.setText(value)

/** Logs in as the seeded account through the account tab's login sheet. */
internal fun MainActivity.login() {
    root().tap("我的")
    root().tap("登录 / 注册")
    enterLogin()
}

internal fun enterLogin(account: String = "demo", password: String = "demo123") {
    val sheet = dialog()!!.window!!.decorView
    sheet.fill("手机号或邮箱", account)
    sheet.fill("密码", password)
    sheet.tap("登录")
}
