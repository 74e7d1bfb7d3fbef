package com.lannorix.live

import android.app.Activity
import android.app.Dialog
import android.content.ClipboardManager
import android.content.Intent
import android.net.Uri
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import com.lannorix.live.server.Server
import java.time.Duration
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

/** Sets the app's server setting, which an Api reads when it is made. */
internal fun pointAt(address: String) {
    RuntimeEnvironment.getApplication().getSharedPreferences("fstream", 0).edit().putString("server", address).commit()
}

/** Starts the server stand-in and points the app's server setting at it. */
internal fun serve(): Server = Server().also { pointAt(it.start()) }

/**
 * Runs the main looper, with its clock, while the server's threads answer: until done holds, and
 * fails when it hasn't after 15 seconds; without done, for the given time of the looper's clock.
 */
internal fun settle(millis: Long = 0, done: (() -> Boolean)? = null) {
    val deadline = System.currentTimeMillis() + 15_000
    var left = millis
    while (if (done == null) left > 0 else !done()) {
        if (done != null && System.currentTimeMillis() > deadline) throw AssertionError("what the test waits for did not come")
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
        left -= 100
        Thread.sleep(5)
    }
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

internal fun View.field(hint: String) = views(this).filterIsInstance<EditText>().first { it.hint.toString() == hint }

internal fun View.fill(hint: String, value: String) = field(hint).setText(value)

/** MainActivity as the launcher starts it, or as a link opens it. */
internal fun main(link: String? = null): MainActivity {
    val intent = Intent(RuntimeEnvironment.getApplication(), MainActivity::class.java)
    link?.let { intent.setAction(Intent.ACTION_VIEW).data = Uri.parse(it) }
    return Robolectric.buildActivity(MainActivity::class.java, intent).setup().get()
}

internal fun sheet(): View = dialog()!!.window!!.decorView

internal fun dialogShows(text: String) = dialog()?.window?.decorView?.shows(text) == true

internal fun toast(): String? = ShadowToast.getTextOfLatestToast()

internal fun clipboard() = RuntimeEnvironment.getApplication().getSystemService(ClipboardManager::class.java)
    .primaryClip?.getItemAt(0)?.text?.toString()

/** Taps the card that shows title. */
internal fun View.tapCard(title: String) {
    var card: View = find(title)
    while (!card.isClickable) card = card.parent as? View ?: return
    card.performClick()
}

/** The next activity that activity starts, once it has. */
internal fun Activity.awaitStarted(): Intent {
    var next: Intent? = null
    settle { shadowOf(this).nextStartedActivity?.also { next = it } != null }
    return next!!
}

private val rooms = mutableListOf<org.robolectric.android.controller.ActivityController<LiveActivity>>()

/** Logs in, taps the lobby's card with title and opens the room that MainActivity starts. */
internal fun enterRoom(title: String): LiveActivity {
    val main = main().login()
    main.root().tap("首页")
    settle { main.root().shows(title) }
    main.root().tapCard(title)
    val room = Robolectric.buildActivity(LiveActivity::class.java, main.awaitStarted()).also(rooms::add).setup().get()
    settle { room.joined }
    return room
}

/** Closes the rooms that enterRoom opened, so that none of them answers the shared TRTC cloud. */
internal fun closeRooms() {
    rooms.forEach { it.pause().stop().destroy() }
    rooms.clear()
}

/** Taps the latest dialog's positive button, whose listener runs through the main looper. */
internal fun confirm() {
    (dialog() as android.app.AlertDialog).getButton(android.app.AlertDialog.BUTTON_POSITIVE).performClick()
    shadowOf(Looper.getMainLooper()).idle()
}

/** Logs in as the seeded account through the account tab's login sheet. */
internal fun MainActivity.login() = apply {
    root().tap("我的")
    root().tap("登录 / 注册")
    enterLogin()
    settle { root().shows(" 金币") }
}

internal fun enterLogin(account: String = "demo", password: String = "demo123") {
    sheet().fill("手机号或邮箱", account)
    sheet().fill("密码", password)
    sheet().tap("登录")
}
