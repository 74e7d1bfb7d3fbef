package com.lannorix.live

import android.app.Activity
import android.graphics.Bitmap
import android.graphics.Canvas
import java.io.File
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode

/**
 * The start (README): MainActivity under Robolectric against the server stand-in, launched with
 * -Dlink=… as its link when given. Each activity the app starts is launched in turn; then the texts
 * on the screen, and on any dialog over it, are printed and target/screen.png is saved.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class Start {
    @Test
    fun start() {
        serve()
        var activity: Activity = main(System.getProperty("link")?.takeIf(String::isNotBlank))
        settle(3000)
        while (true) {
            val next = shadowOf(activity).nextStartedActivity?.takeIf { it.component != null } ?: break
            @Suppress("UNCHECKED_CAST")
            val type = Class.forName(next.component!!.className) as Class<Activity>
            activity = Robolectric.buildActivity(type, next).setup().get()
            settle(3000)
        }
        val screen = activity.root()
        println("== ${activity.javaClass.simpleName}")
        texts(screen).forEach(::println)
        val sheet = dialog()?.window?.decorView
        val bitmap = Bitmap.createBitmap(screen.width, screen.height, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(bitmap)
        screen.draw(canvas)
        if (sheet != null) {
            println("== dialog")
            texts(sheet).forEach(::println)
            canvas.translate((screen.width - sheet.width) / 2f, (screen.height - sheet.height) / 2f)
            sheet.draw(canvas)
        }
        File("target/screen.png").outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("saved target/screen.png")
    }
}
