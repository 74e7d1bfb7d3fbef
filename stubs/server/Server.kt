// Stand-in for the app's own backend, which can't be had here: a small working HTTP server on
// localhost (the JDK's com.sun.net.httpserver, org.json) with every endpoint that the app calls, as
// described in shared/API.md. Its state lives in memory, seeded from seed.json beside this file;
// /media/<name> serves files from media/. POST /host/accept?roomId=<id> stands in for the
// broadcaster's app: it accepts the oldest pending one-to-one request of that room and opens the
// private room.
package com.lannorix.live.server

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.security.MessageDigest
import java.util.UUID
import java.util.concurrent.Executors
import org.json.JSONArray
import org.json.JSONObject

class Server(private val dir: File = File("stubs/server")) {
    private class Fail(val status: Int, message: String) : Exception(message)

    private fun fail(status: Int, message: String): Nothing = throw Fail(status, message)

    private val seed = JSONObject(File(dir, "seed.json").readText())
    val accounts = list(seed.getJSONArray("accounts"))
    val rooms = LinkedHashMap<String, JSONObject>().apply {
        list(seed.getJSONArray("rooms")).forEach { put(it.getString("roomId"), it) }
    }
    private val catalog = seed.getJSONObject("catalog")
    private val tokens = HashMap<String, JSONObject>()
    private val captchas = HashMap<String, String>()
    val chat = HashMap<String, MutableList<JSONObject>>()
    private val viewers = HashMap<String, MutableSet<String>>()
    private val trials = HashMap<String, Long>()
    private val access = HashMap<String, Long>()
    private val contacts = HashSet<String>()
    private val totals = HashMap<String, LinkedHashMap<String, Long>>()
    val requests = mutableListOf<JSONObject>()
    val orders = list(seed.getJSONArray("orders"))
    val withdrawals = mutableListOf<JSONObject>()
    private var serial = 0L
    private lateinit var http: HttpServer
    lateinit var url: String

    init {
        orders.forEach { it.put("id", "T${++serial}").put("createdAt", System.currentTimeMillis()) }
    }

    /** Starts on a free localhost port and answers its base URL. */
    fun start(): String {
        http = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
        http.executor = Executors.newFixedThreadPool(4)
        http.createContext("/", ::handle)
        http.start()
        url = "http://127.0.0.1:${http.address.port}"
        return url
    }

    fun stop() = http.stop(0)

    private fun list(array: JSONArray) = (0 until array.length()).map(array::getJSONObject).toMutableList()

    private fun handle(exchange: HttpExchange) {
        val path = exchange.requestURI.path
        if (path.startsWith("/media/")) {
            val file = File(File(dir, "media"), path.removePrefix("/media/"))
            val bytes = file.takeIf { it.isFile && it.parentFile.name == "media" }?.readBytes()
            exchange.sendResponseHeaders(if (bytes == null) 404 else 200, if (bytes == null) -1 else bytes.size.toLong())
            bytes?.let { exchange.responseBody.write(it) }
            exchange.close()
            return
        }
        val query = exchange.requestURI.rawQuery.orEmpty().split("&").filter { "=" in it }.associate {
            it.substringBefore("=") to URLDecoder.decode(it.substringAfter("="), "UTF-8")
        }
        val text = exchange.requestBody.readBytes().toString(Charsets.UTF_8)
        val bearer = exchange.requestHeaders.getFirst("Authorization").orEmpty().removePrefix("Bearer ")
        val (status, reply) = try {
            val body = if (text.isBlank()) JSONObject() else JSONObject(text)
            synchronized(this) { 200 to route(exchange.requestMethod, path, query, body, bearer) }
        } catch (error: Fail) {
            error.status to JSONObject().put("error", error.message)
        } catch (error: Exception) {
            400 to JSONObject().put("error", "请求无效")
        }
        val bytes = reply.toString().toByteArray()
        exchange.responseHeaders.add("Content-Type", "application/json; charset=utf-8")
        exchange.sendResponseHeaders(status, bytes.size.toLong())
        exchange.responseBody.write(bytes)
        exchange.close()
    }

    private fun route(method: String, path: String, query: Map<String, String>, body: JSONObject, bearer: String): JSONObject {
        val user = tokens[bearer]
        fun me() = user ?: fail(401, "请先登录")
        Regex("/api/live/([^/]+)/(.+)").matchEntire(path)?.let { return room(method, it.groupValues[1], it.groupValues[2], query, body, me()) }
        Regex("/api/topups/([^/]+?)(/paid)?").matchEntire(path)?.takeIf { path != "/api/topups/catalog" }?.let { match ->
            val order = orders.firstOrNull { it.getString("id") == match.groupValues[1] && it.getString("account") == me().getString("account") }
                ?: fail(404, "订单不存在")
            if (match.groupValues[2].isEmpty()) return JSONObject().put("order", order)
            val txid = body.optString("txid")
            if (!txid.matches(Regex("[A-Fa-f0-9]{64}"))) fail(400, "交易哈希格式不正确")
            if (order.getString("status") !in setOf("pending", "awaiting")) fail(409, "订单状态不允许提交")
            return JSONObject().put("order", order.put("status", "awaiting").put("txid", txid))
        }
        return when ("$method $path") {
            "GET /api/auth/captcha" -> {
                val id = UUID.randomUUID().toString()
                val code = (1000..9999).random().toString()
                captchas[id] = code
                JSONObject().put("id", id).put("text", code)
            }
            "POST /api/auth/register" -> register(body)
            "POST /api/auth/password-login" -> login(accounts.firstOrNull {
                it.getString("account") == body.optString("account") && it.getString("password") == body.optString("password")
            } ?: fail(401, "账号或密码错误"))
            "POST /api/auth/logout" -> { me(); tokens.remove(bearer); JSONObject() }
            "GET /api/auth/me" -> JSONObject().put("user", JSONObject().put("nickname", me().getString("nickname")))
            "GET /api/invites" -> JSONObject().put("code", me().getString("invite"))
                .put("invited", me().getInt("invited")).put("earned", me().getLong("earned"))
            "GET /api/live/home" -> JSONObject().put("rooms", JSONArray(rooms.values.filter { !it.optBoolean("private") }.map {
                JSONObject(it, arrayOf("roomId", "title", "state", "cover")).put("viewerCount", viewerCount(it))
            }))
            "GET /api/live/one-to-one-active" -> {
                val session = requests.lastOrNull { it.getString("account") == me().getString("account") && status(it) in setOf("pending", "accepted") }
                if (session == null) JSONObject() else JSONObject().put("session", requestView(session))
            }
            "GET /api/gifts" -> JSONObject().put("gifts", seed.getJSONArray("gifts"))
            "GET /api/videos/sources" -> JSONObject().put("sources", seed.getJSONArray("sources"))
            "GET /api/videos" -> {
                val size = seed.getInt("pageSize")
                val page = query["page"]?.toIntOrNull()?.coerceAtLeast(1) ?: 1
                val items = videos(query).drop((page - 1) * size).take(size).map {
                    JSONObject(it, arrayOf("id", "title", "duration", "source")).put("thumb", "/media/placeholder.png")
                }
                JSONObject().put("items", JSONArray(items))
            }
            "GET /api/videos/detail" -> {
                val item = videos(query + ("cat" to "")).firstOrNull { it.getString("id") == query["id"] } ?: fail(404, "视频不存在")
                JSONObject().put("item", JSONObject(item, arrayOf("id", "title", "playUrl")))
            }
            "GET /api/topups/catalog" -> JSONObject().put("channels", catalog.getJSONArray("channels")).put("packages", catalog.getJSONArray("packages"))
            "POST /api/topups" -> JSONObject().put("order", createOrder(me(), body))
            "GET /api/topups" -> JSONObject().put("wallet", JSONObject().put("balance", me().getLong("coins")))
                .put("orders", JSONArray(orders.filter { it.getString("account") == me().getString("account") }.reversed()))
            "GET /api/withdrawals/settings" -> JSONObject(seed.getJSONObject("withdrawals").toString())
                .put("wallet", JSONObject().put("reward", me().getLong("reward")))
            "POST /api/withdrawals" -> {
                val account = me()
                val coins = body.optLong("coins")
                if (coins < seed.getJSONObject("withdrawals").getLong("minCoins") || coins > account.getLong("reward")) fail(400, "提现金币数量不正确")
                if (body.optString("method") !in setOf("pix", "usdt") || body.optString("account").length < 4) fail(400, "收款信息不正确")
                account.put("reward", account.getLong("reward") - coins)
                withdrawals.add(JSONObject(body.toString()).put("account", account.getString("account")))
                JSONObject()
            }
            "POST /host/accept" -> accept(query["roomId"].orEmpty())
            else -> fail(404, "接口不存在")
        }
    }

    private fun videos(query: Map<String, String>) = list(seed.getJSONArray("videos")).filter {
        it.getString("source") == query["source"] && (query["cat"].isNullOrEmpty() || it.getString("cat") == query["cat"])
    }

    private fun login(account: JSONObject): JSONObject {
        val token = UUID.randomUUID().toString()
        tokens[token] = account
        return JSONObject().put("token", token)
    }

    private fun register(body: JSONObject): JSONObject {
        val name = body.optString("account").trim()
        if (name.isEmpty() || body.optString("password").isEmpty()) fail(400, "请输入账号和密码")
        val expected = captchas.remove(body.optString("captchaId"))
        if (expected == null || expected != body.optString("captcha")) fail(400, "验证码错误")
        if (accounts.any { it.getString("account") == name }) fail(409, "账号已注册")
        accounts.firstOrNull { it.getString("invite").equals(body.optString("invite"), true) }?.let { owner ->
            val reward = seed.getLong("inviteReward")
            owner.put("invited", owner.getInt("invited") + 1).put("earned", owner.getLong("earned") + reward)
                .put("reward", owner.getLong("reward") + reward)
        }
        val account = JSONObject().put("account", name).put("password", body.getString("password"))
            .put("nickname", body.optString("nickname").ifBlank { name }).put("coins", 0L).put("reward", 0L)
            .put("invite", UUID.randomUUID().toString().filter(Char::isLetterOrDigit).take(8).uppercase())
            .put("invited", 0).put("earned", 0L)
        accounts.add(account)
        return login(account)
    }

    private fun spend(account: JSONObject, coins: Long) {
        if (account.getLong("coins") < coins) fail(402, "余额不足，请充值")
        account.put("coins", account.getLong("coins") - coins)
    }

    private fun createOrder(account: JSONObject, body: JSONObject): JSONObject {
        val channel = list(catalog.getJSONArray("channels")).firstOrNull { it.getString("id") == body.optString("channel") && it.getBoolean("enabled") }
            ?: fail(400, "充值通道不可用")
        val key = channel.getString("id")
        val (amount, coins) = if (body.has("packageId")) {
            val item = list(catalog.getJSONArray("packages")).firstOrNull { it.getString("id") == body.getString("packageId") && it.has(key) }
                ?: fail(404, "充值套餐不存在")
            item.getDouble(key) to item.getLong("coins")
        } else {
            val value = body.optString("customAmount").takeIf { it.matches(Regex("[0-9]{1,9}")) }?.toDouble()
            if (value == null || value < channel.getInt("minAmount") || value > channel.getInt("maxAmount")) fail(400, "充值金额不正确")
            value to (value * channel.getDouble("coinsPerUnit")).toLong()
        }
        val text = if (amount % 1 == 0.0) amount.toLong().toString() else amount.toString()
        val order = JSONObject().put("id", "T${++serial}").put("account", account.getString("account")).put("status", "pending")
            .put("rejectionReason", "").put("amount", text).put("payAmount", text).put("currency", channel.getString("currency"))
            .put("channel", key).put("coins", coins).put("destination", channel.optString("destination"))
            .put("manual", channel.optBoolean("manual")).put("txid", "").put("createdAt", System.currentTimeMillis())
        orders.add(order)
        return order
    }

    private fun viewerCount(room: JSONObject) = room.optInt("viewers") + viewers[room.getString("roomId")].orEmpty().size

    /** A request's status, with an accepted one whose time is up read as ended. */
    private fun status(request: JSONObject) = request.getString("status").let {
        if (it == "accepted" && request.getLong("expiresAt") <= System.currentTimeMillis()) "ended" else it
    }

    private fun requestView(request: JSONObject) = JSONObject().put("status", status(request))
        .put("roomId", request.optString("privateRoom").ifEmpty { request.getString("roomId") }).put("expiresAt", request.optLong("expiresAt"))

    private fun accept(roomId: String): JSONObject {
        val request = requests.firstOrNull { it.getString("roomId") == roomId && it.getString("status") == "pending" } ?: fail(404, "没有待处理的申请")
        val source = rooms.getValue(roomId)
        val id = "p${++serial}"
        val expires = System.currentTimeMillis() + request.getLong("minutes") * 60_000
        rooms[id] = JSONObject(source, arrayOf("ownerId", "ownerName", "hostProfile")).put("roomId", id).put("state", "live")
            .put("title", "一对一 · ${source.getString("ownerName")}").put("private", true).put("privateExpiresAt", expires)
            .put("sourceRoomId", roomId).put("mediaHostUserId", source.getString("ownerId")).put("trtcRoomId", "private-$id")
            .put("viewer", request.getString("account"))
        request.put("status", "accepted").put("privateRoom", id).put("expiresAt", expires)
        return JSONObject().put("request", requestView(request))
    }

    private fun room(method: String, id: String, action: String, query: Map<String, String>, body: JSONObject, account: JSONObject): JSONObject {
        val room = rooms[id] ?: fail(404, "直播间不存在")
        val name = account.getString("account")
        val key = "$id|$name"
        if (room.getString("state") != "live") fail(410, "直播已结束")
        if (room.optBoolean("private")) {
            if (room.getString("viewer") != name) fail(403, "一对一房间仅限受邀用户")
            if (room.getLong("privateExpiresAt") <= System.currentTimeMillis()) fail(410, "一对一已结束")
        }
        val messages = chat.getOrPut(id) { mutableListOf() }
        fun post(text: String, type: String) = JSONObject().put("id", ++serial).put("name", account.getString("nickname"))
            .put("text", text).put("type", type).also(messages::add)
        return when ("$method $action") {
            "POST join" -> {
                viewers.getOrPut(id) { mutableSetOf() }.add(name)
                if (room.optBoolean("ticketEnabled")) trials.putIfAbsent(key, System.currentTimeMillis())
                val live = live(room, account)
                val userId = "viewer-$name"
                JSONObject().put("live", live).put("room", JSONObject().put("ownerId", room.getString("ownerId")))
                    .put("mediaAllowed", !live.getBoolean("ticketLocked")).put("sdkAppId", 1400000001).put("userId", userId)
                    .put("userSig", sign(userId)).put("privateMapKey", if (room.optBoolean("private")) sign("$userId|$id") else "")
                    .put("trtcRoomId", room.getString("trtcRoomId"))
            }
            "POST heartbeat" -> JSONObject().put("live", live(room, account))
            "GET chat" -> {
                val since = query["since"]?.toLongOrNull() ?: 0L
                JSONObject().put("messages", JSONArray(messages.filter { it.getLong("id") > since }))
            }
            "POST chat" -> {
                val text = body.optString("text").trim()
                if (text.isEmpty() || text.length > 500) fail(400, "消息不能为空")
                JSONObject().put("message", post(text, "text"))
            }
            "POST gift" -> {
                val gift = list(seed.getJSONArray("gifts")).firstOrNull { it.getString("id") == body.optString("giftId") } ?: fail(404, "礼物不存在")
                val quantity = body.optInt("quantity", 1)
                if (quantity !in 1..99) fail(400, "礼物数量不正确")
                val cost = gift.getLong("price") * quantity
                spend(account, cost)
                totals.getOrPut(id) { LinkedHashMap() }.merge(account.getString("nickname"), cost) { a, b -> a + b }
                post("${gift.getString("name")} ×$quantity", "gift")
                JSONObject().put("live", live(room, account))
            }
            "POST access" -> {
                if (!room.optBoolean("ticketEnabled")) fail(400, "本直播间无需门票")
                spend(account, room.getLong("accessPrice"))
                val expires = maxOf(access[key] ?: 0L, System.currentTimeMillis()) + room.getLong("accessMinutes") * 60_000
                access[key] = expires
                JSONObject().put("expiresAt", expires).put("live", live(room, account))
            }
            "POST contact" -> {
                if (room.optLong("contactPrice") <= 0) fail(400, "主播未开放联系方式")
                if (key !in contacts) spend(account, room.getLong("contactPrice"))
                contacts.add(key)
                JSONObject().put("contact", room.getString("contact"))
            }
            "POST one-to-one" -> {
                val requestKey = body.optString("requestKey")
                requests.firstOrNull { it.getString("key") == requestKey && it.getString("account") == name }?.let {
                    return JSONObject().put("request", requestView(it)).put("balance", account.getLong("coins"))
                }
                val price = room.optLong("oneToOnePrice")
                val minutes = body.optInt("minutes")
                if (price <= 0 || room.optBoolean("private")) fail(400, "本直播间未开放一对一")
                if (requestKey.isBlank() || minutes !in room.optInt("oneToOneMinutes", 1)..120) fail(400, "一对一时长不正确")
                if (requests.any { it.getString("roomId") == id && status(it).let { s -> s == "accepted" || s == "pending" && it.getString("account") == name } }) {
                    fail(409, "主播正忙或已有申请")
                }
                spend(account, price * minutes)
                val request = JSONObject().put("key", requestKey).put("roomId", id).put("account", name).put("minutes", minutes).put("status", "pending")
                requests.add(request)
                JSONObject().put("request", requestView(request)).put("balance", account.getLong("coins"))
            }
            "GET one-to-one/status" -> requests.lastOrNull { it.getString("roomId") == id && it.getString("account") == name }
                ?.let { JSONObject().put("request", requestView(it)) } ?: JSONObject()
            else -> fail(404, "接口不存在")
        }
    }

    /**
     * Returns the hex SHA-256 digest of the text with a fixed prefix and no secret key, and the
     * same function makes both userSig and privateMapKey. TRTC's real user signatures are
     * HMAC-SHA256 signed with the application's secret key, so Tencent's cloud would reject these.
     * In this stub they only reach the stub TRTCCloud, whose enterRoom stores whatever parameters
     * it is given and always reports success.
     */
    private fun sign(text: String) = MessageDigest.getInstance("SHA-256").digest("stand-in:$text".toByteArray())
        .joinToString("") { "%02x".format(it) }

    /** The room as this viewer sees it. */
    private fun live(room: JSONObject, account: JSONObject): JSONObject {
        val id = room.getString("roomId")
        val key = "$id|${account.getString("account")}"
        val now = System.currentTimeMillis()
        val expires = access[key] ?: 0L
        val freeStart = trials[key] ?: 0L
        val trialOver = freeStart + room.optLong("freeMinutes") * 60_000 <= now
        val session = requests.lastOrNull { it.getString("roomId") == id && status(it) == "accepted" }
        val unlocked = key in contacts
        return JSONObject(room, arrayOf("title", "ownerName", "private", "privateExpiresAt", "sourceRoomId", "mediaHostUserId",
            "ticketEnabled", "accessPrice", "accessMinutes", "freeMinutes", "oneToOnePrice", "oneToOneMinutes", "oneToOneNote",
            "contactPrice", "wishlist", "hostProfile"))
            .put("viewerCount", viewerCount(room)).put("serverTime", now)
            .put("wallet", JSONObject().put("balance", account.getLong("coins")))
            .put("freeStartedAt", freeStart).put("hasAccess", expires > now).put("accessExpiresAt", expires)
            .put("ticketLocked", room.optBoolean("ticketEnabled") && expires <= now && trialOver)
            .put("oneToOneBusy", session != null).put("oneToOneMine", session?.getString("account") == account.getString("account"))
            .put("contactUnlocked", unlocked).put("contact", if (unlocked) room.getString("contact") else null)
            .put("leaderboard", JSONArray(totals[id].orEmpty().entries.sortedByDescending { it.value }.map {
                JSONObject().put("nickname", it.key).put("total", it.value)
            }))
    }
}
