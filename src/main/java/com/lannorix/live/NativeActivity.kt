/*
 * Base activity for screens built in code rather than from layouts. It owns an Api and a
 * main-thread coroutine scope that live as long as the activity. It also offers helpers that
 * create views sized in dp and colored from Palette. Work started through runAction or image runs
 * on that scope, so the cancel in onDestroy stops it. Failures from runAction appear as a short
 * toast through error. Subclasses must let onCreate run before they touch api.
 */
package com.lannorix.live

import android.app.Activity
import android.app.AlertDialog
import android.content.ClipData
import android.content.ClipboardManager
import android.content.res.ColorStateList
import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import android.os.Bundle
import android.text.InputType
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import android.widget.Toast
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Job
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch

abstract class NativeActivity : Activity() {
    /**
     * Assigned in onCreate, so reading it before then throws UninitializedPropertyAccessException.
     */
    internal lateinit var api: Api
    /**
     * MainScope runs children on the main thread under a SupervisorJob, so one failed child does
     * not cancel the others.
     */
    internal val scope = MainScope()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        api = Api(this)
        window.statusBarColor = Palette.background
        window.navigationBarColor = Palette.background
    }

    override fun onDestroy() {
        // Cancelling before super means no launched action or image load resumes after the
        // activity is destroyed.
        scope.cancel()
        super.onDestroy()
    }

    // Converts dp to pixels, rounded to the nearest pixel.
    internal fun dp(value: Int): Int = (value * resources.displayMetrics.density + 0.5f).toInt()

    /**
     * The radius is given in dp and converted to pixels.
     */
    internal fun rounded(color: Int, radius: Int = 16) = GradientDrawable().apply {
        setColor(color)
        cornerRadius = dp(radius).toFloat()
    }

    internal fun column() = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL }

    internal fun row() = LinearLayout(this).apply { orientation = LinearLayout.HORIZONTAL }

    /**
     * Left and right share one value and top and bottom share another, each given in dp.
     */
    internal fun padded(view: View, horizontal: Int = 16, vertical: Int = 10) {
        view.setPadding(dp(horizontal), dp(vertical), dp(horizontal), dp(vertical))
    }

    internal fun label(
        value: String,
        size: Float = 15f,
        color: Int = Palette.text,
        bold: Boolean = false,
    ) = TextView(this).apply {
        text = value
        textSize = size
        setTextColor(color)
        // Keeps the view's current typeface family and only adds bold.
        if (bold) setTypeface(typeface, Typeface.BOLD)
    }

    internal fun button(value: String, accent: Boolean = false, action: () -> Unit): Button =
        Button(this).apply {
            text = value
            isAllCaps = false
            textSize = 14f
            minHeight = dp(48)
            // Tints the default button background instead of replacing it: accent buttons get
            // primary, all others get surface.
            backgroundTintList = ColorStateList.valueOf(
                if (accent) Palette.primary else Palette.surface,
            )
            setTextColor(if (accent) Palette.primaryInk else Palette.text)
            setOnClickListener { action() }
        }

    internal fun field(hintText: String, type: Int = InputType.TYPE_CLASS_TEXT) =
        EditText(this).apply {
            hint = hintText
            inputType = type
            // The type picks the keyboard, for example InputType.TYPE_CLASS_NUMBER for digits.
            setSingleLine(true)
            minHeight = dp(50)
            setTextColor(Palette.text)
            setHintTextColor(Palette.muted)
        }

    internal fun scroll(child: View) = ScrollView(this).apply {
        addView(child)
        // When content is shorter than the screen, the child is stretched to fill the viewport
        // height.
        isFillViewport = true
    }

    /**
     * JvmName gives this extension its own JVM name, because it would otherwise compile to the
     * same signature as padded(View, Int, Int).
     */
    @JvmName("paddedSelf")
    internal fun View.padded(h: Int = 16, v: Int = 10) = padded(this, h, v)

    internal fun gap(container: LinearLayout, height: Int = 10) {
        // Adds a spacer 1 px wide and dp(height) tall, which gives vertical space in a column.
        container.addView(View(this), ViewGroup.LayoutParams(1, dp(height)))
    }

    @JvmName("gapSelf")
    internal fun LinearLayout.gap(height: Int = 10) = gap(this, height)

    internal fun copy(label: String, text: String) {
        // Blank text is ignored, so nothing is copied and no toast is shown.
        if (text.isBlank()) return
        getSystemService(ClipboardManager::class.java)
            .setPrimaryClip(ClipData.newPlainText(label, text))
        flash("已复制$label")
    }

    internal fun flash(message: String) {
        Toast.makeText(this, message, Toast.LENGTH_SHORT).show()
    }

    internal fun error(err: Throwable) {
        // A cancellation is rethrown so the coroutine stays cancelled without a toast. Any other
        // error shows its message, or a fixed fallback when the message is null or blank.
        if (err is CancellationException) throw err
        flash(err.message?.ifBlank { null } ?: "网络连接失败，请重试")
    }

    /**
     * Returns the Job so callers can cancel it. Only Exception subclasses are caught and passed to
     * error.
     */
    internal fun runAction(action: suspend () -> Unit): Job = scope.launch {
        try {
            action()
        } catch (err: Exception) {
            error(err)
        }
    }

    internal fun image(url: String, description: String = ""): ImageView =
        ImageView(this).apply {
            // An empty description becomes null.
            contentDescription = description.ifEmpty { null }
            scaleType = ImageView.ScaleType.CENTER_CROP
            setBackgroundColor(Palette.panel)
            // With a blank URL only the panel background shows. Otherwise the bitmap is set on the
            // main thread once it loads, and nothing is set if loading returns null.
            if (url.isNotBlank()) scope.launch {
                loadBitmap(url)?.let { setImageBitmap(it) }
            }
        }

    /**
     * show() builds and displays the dialog. The content is wrapped in a scroll view, and the
     * close button has no listener, so it only dismisses the dialog.
     */
    internal fun dialog(title: String, content: View): AlertDialog =
        AlertDialog.Builder(this)
            .setTitle(title)
            .setView(scroll(content))
            .setNegativeButton("关闭", null)
            .show()
}
