/*
 * Checks that Api turns a 402 reply into an ApiError with the reply's error text. A local
 * HttpServer writes the request's method and Authorization header back into that text. This shows
 * that a call with a body goes out as POST and carries the token saved just before it.
 */
package com.lannorix.live

import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class ApiTest {
    @Test
    fun aNon2xxReplyBecomesApiErrorWithItsErrorText() {
        // Port 0 lets the system choose a free port, which is then read back from http.address.
        val http = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
        http.createContext("/") { exchange ->
            val reply = """{"error":"余额不足 ${exchange.requestMethod} ${exchange.requestHeaders.getFirst("Authorization")}"}""".toByteArray()
            exchange.sendResponseHeaders(402, reply.size.toLong())
            exchange.responseBody.use { it.write(reply) }
        }
        http.start()
        val context = RuntimeEnvironment.getApplication()
        // Must come before Api(context), because Api reads the address only when it is made.
        pointAt("http://127.0.0.1:${http.address.port}")
        val api = Api(context)
        api.saveToken("t1")
        val error = runCatching { runBlocking { api.request("/api/live/r1/gift", json("giftId" to "rose")) } }.exceptionOrNull() as ApiError
        http.stop(0)
        assertEquals(402, error.status)
        assertEquals("余额不足 POST Bearer t1", error.message)
    }
}
