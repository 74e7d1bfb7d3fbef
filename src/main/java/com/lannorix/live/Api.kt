/*
 * Wraps the app's JSON-over-HTTP calls: request sends a GET when no body is given, or a POST with
 * a UTF-8 JSON body, carrying the saved token as a Bearer header when one exists. The call runs on
 * the IO dispatcher. A 2xx reply comes back as parsed JSON, and any other status is thrown as
 * ApiError. The server address is read from the same preferences file when each Api is made, and
 * that value replaces the shared server setting, so a preference change only reaches Api objects
 * made after it.
 */
package com.lannorix.live

import android.content.Context
import java.net.HttpURLConnection
import java.net.URL
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

/** A non-2xx reply; message is the reply's `error` text. */
class ApiError(val status: Int, message: String) : Exception(message)

/**
 * The app's HTTP client. The token and the server address are kept in the app's preferences; the
 * address defaults to https://live-app.example.
 */
internal class Api(context: Context) {
    /**
     * Same preferences file that the tests' pointAt writes the server address into.
     */
    private val prefs = context.getSharedPreferences("fstream", Context.MODE_PRIVATE)

    /**
     * Empty when no token was saved, and then request sends no Authorization header.
     */
    val token: String get() = prefs.getString("token", "").orEmpty()

    init {
        // Runs once per Api and overwrites the shared address, so the last Api made decides where
        // every later request goes.
        server = prefs.getString("server", null) ?: "https://live-app.example"
    }

    fun saveToken(value: String) {
        // apply writes to disk in the background, but the in-memory value is updated, so token
        // returns the new value at once.
        prefs.edit().putString("token", value).apply()
    }

    /** GET without a body, POST with one; runs off the main thread. */
    suspend fun request(path: String, body: JSONObject? = null): JSONObject {
        // Read on the caller's thread before the switch to IO, so the request uses the token as it
        // was when the call was made.
        val bearer = token
        return withContext(Dispatchers.IO) {
            // Plain string join, so path must start with a slash, as in "/api/live/r1/gift".
            val connection = URL(server + path).openConnection() as HttpURLConnection
            try {
                connection.connectTimeout = 15_000
                connection.readTimeout = 20_000
                if (bearer.isNotEmpty()) connection.setRequestProperty("Authorization", "Bearer $bearer")
                if (body != null) {
                    connection.requestMethod = "POST"
                    connection.doOutput = true
                    connection.setRequestProperty("Content-Type", "application/json; charset=utf-8")
                    connection.outputStream.use { it.write(body.toString().toByteArray()) }
                }
                // Reading the status sends the request; with no body the connection stays on its
                // default GET.
                val status = connection.responseCode
                // errorStream can be null when the reply has no body, and then text is empty.
                val stream = if (status in 200..299) connection.inputStream else connection.errorStream
                val text = stream?.use { it.readBytes().toString(Charsets.UTF_8) }.orEmpty()
                // An empty or non-JSON reply, such as an HTML error page, gives null instead of
                // throwing.
                val reply = runCatching { JSONObject(text) }.getOrNull()
                // A 502 reply without an error field becomes ApiError(502, "请求失败（502）").
                if (status !in 200..299) throw ApiError(status, reply?.optString("error").orEmpty().ifBlank { "请求失败（$status）" })
                // A 2xx reply with an empty or non-JSON body still yields an empty object, never
                // null.
                reply ?: JSONObject()
            } finally {
                // Runs on success and on the ApiError throw alike.
                connection.disconnect()
            }
        }
    }
}
