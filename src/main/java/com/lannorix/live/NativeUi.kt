/*
 * Shared helpers for number formatting, building and reading JSON, and loading remote images.
 * mediaUrl resolves paths against server. loadBitmap uses it, then downloads and decodes the image
 * on the IO dispatcher.
 */
package com.lannorix.live

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import java.net.URL
import java.net.URLEncoder
import java.text.NumberFormat
import java.util.Locale
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject

/** The server address, read from the preferences by Api. */
internal var server = "https://live-app.example"

/**
 * Groups digits with commas, for example 1234567 becomes "1,234,567".
 */
internal fun money(coins: Long): String =
    NumberFormat.getIntegerInstance(Locale.US).format(coins)

internal fun json(vararg pairs: Pair<String, Any?>) = JSONObject().apply {
    // Pairs are put in order, so a repeated key keeps its last value. A null value removes the
    // key.
    pairs.forEach { (key, value) -> put(key, value) }
}

/**
 * Form encoding turns a space into "+".
 */
internal fun encode(text: String): String = URLEncoder.encode(text, "UTF-8")

internal fun objects(array: JSONArray?): List<JSONObject> =
    if (array == null) emptyList() else (0 until array.length()).mapNotNull(array::optJSONObject)

/** An https URL as is, a `/`-rooted path on the server address, anything else null. */
internal fun mediaUrl(path: String): String? = when {
    path.startsWith("https://") -> path
    path.startsWith("/") -> server + path
    else -> null
}

internal suspend fun loadBitmap(url: String): Bitmap? {
    val address = mediaUrl(url) ?: return null
    return withContext(Dispatchers.IO) {
        // use closes the stream. Any failure while opening or decoding yields null.
        runCatching { URL(address).openStream().use(BitmapFactory::decodeStream) }.getOrNull()
    }
}
