/*
 * Fixed RGB colors shared by all screens, running from dark background and panels to light text
 * and the primary accent.
 */
package com.lannorix.live

import android.graphics.Color

internal object Palette {
    val background = Color.rgb(12, 16, 33)
    val panel = Color.rgb(28, 36, 63)
    val surface = Color.rgb(39, 48, 79)
    val primary = Color.rgb(207, 158, 250)
    val primaryInk = Color.rgb(37, 19, 62)
    val text = Color.rgb(247, 245, 255)
    val muted = Color.rgb(190, 193, 220)
    val gold = Color.rgb(255, 212, 145)
}
