/*
 * Runs the main screen of a live-streaming app: a header with a top-up button, a scrolling content
 * column and a four-tab bottom bar, all rebuilt by render on each tab switch, resume or retry.
 * Each tab renderer adds its fixed views, then hands network work to loadSection, and captured
 * generation tokens keep late results off a newer screen. Incoming https links from one host
 * supply an invite code for the registration form and a room id that is opened once. Actions that
 * need an account go through authenticated, which parks them in deferred and shows the login
 * dialog.
 */
package com.lannorix.live

import android.app.AlertDialog
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.text.InputType
import android.text.TextUtils
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.HorizontalScrollView
import android.widget.ImageView
import android.widget.LinearLayout
import java.util.concurrent.CancellationException
import org.json.JSONObject

class MainActivity : NativeActivity() {
    /**
     * Action waiting for a login. A successful submit in showLogin runs it once, and closing the
     * login dialog without switching forms clears it.
     */
    internal var deferred: (() -> Unit)? = null
    /**
     * Tab renderers and loadSection capture this as a token and compare it again before changing
     * content.
     */
    internal var generation = 0
    /**
     * Index into the four bar titles: 0 hall, 1 videos, 2 invite, 3 account.
     */
    private var tab = 0
    /**
     * Prefilled into the registration form. Any accepted link without a valid code resets it to
     * empty.
     */
    private var invite = ""
    /**
     * One-shot room id from a link, cleared by openLinkedRoom as it is read.
     */
    private var roomLink = ""
    internal lateinit var content: LinearLayout
    private lateinit var bar: LinearLayout
    internal lateinit var wallet: WalletUi

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        wallet = WalletUi(this)
        handleLink(intent)
        val root = column().apply { setBackgroundColor(Palette.background) }
        val header = row().apply { gravity = Gravity.CENTER_VERTICAL; padded(16, 8) }
        val logo = ImageView(this).apply { setImageResource(R.drawable.fstream_icon); contentDescription = "FStream" }
        header.addView(logo, LinearLayout.LayoutParams(dp(36), dp(36)))
        header.addView(label("FStream", 22f, bold = true).apply { setPadding(dp(10), 0, 0, 0) }, LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f))
        // Goes through authenticated, so a logged-out user logs in first and topup runs
        // afterwards.
        header.addView(button("充值", true) { authenticated { wallet.topup() } })
        root.addView(header)
        content = column().apply { padded(14, 10) }
        // Zero height with weight 1 lets the scroll area take all space between the header and the
        // bar.
        root.addView(scroll(content), LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f))
        bar = row().apply { padded(6, 4); setBackgroundColor(Palette.panel) }
        root.addView(bar)
        setContentView(root)
        // onCreate never calls render; the first tab is built by onResume, which follows it.
        openLinkedRoom()
    }

    /**
     * The isInitialized check keeps render from running before onCreate has assigned content.
     */
    override fun onResume() { super.onResume(); if (::content.isInitialized) render() }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // A link arriving while the activity runs replaces the invite and opens its room at once.
        handleLink(intent)
        openLinkedRoom()
    }

    private fun handleLink(intent: Intent) {
        val uri = intent.data ?: return
        // Links with another scheme or host return here and leave invite and roomLink unchanged.
        if (uri.scheme != "https" || uri.host != Uri.parse("https://live-app.example").host) return
        // Only 1 to 16 ASCII letters or digits are kept, so "ab-1" becomes "".
        invite = uri.getQueryParameter("invite")?.takeIf { it.matches(Regex("[A-Za-z0-9]{1,16}")) } ?: ""
        // Room ids also allow underscore and hyphen, up to 64 characters. Anything else becomes
        // empty.
        roomLink = uri.getQueryParameter("roomId")?.takeIf { it.matches(Regex("[A-Za-z0-9_-]{1,64}")) }.orEmpty()
    }

    private fun openLinkedRoom() {
        val id = roomLink
        // Cleared before opening so each link opens its room only once.
        roomLink = ""
        if (id.isNotEmpty()) openRoom(id)
    }

    private fun render() {
        // Each render bumps the generation so results of older loads are dropped.
        val token = ++generation
        content.removeAllViews()
        bar.removeAllViews()
        listOf("首页", "免费区", "邀请", "我的").forEachIndexed { index, title ->
            bar.addView(button(title, tab == index) { tab = index; render() }, LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f))
        }
        when (tab) {
            0 -> renderHome(token)
            1 -> renderVideos(token)
            2 -> renderInvite(token)
            3 -> renderAccount(token)
        }
    }

    /**
     * Shows a loading label, runs work through runAction, then removes the label on success. On
     * failure it shows the error message, or "<name>加载失败", plus a retry button. The token is
     * checked only after work returns, so work must check it itself before adding views.
     */
    private fun loadSection(token: Int, name: String, work: suspend () -> Unit) {
        val status = label("加载中…", color = Palette.muted)
        content.addView(status)
        runAction {
            try {
                work()
                if (token == generation) content.removeView(status)
            } catch (error: Exception) {
                // Cancellation is rethrown so it is never shown as a load failure.
                if (error is CancellationException) throw error
                if (token == generation) {
                    status.text = error.message ?: "${name}加载失败"
                    content.addView(button("重试") { render() })
                }
            }
        }
    }

    private fun renderHome(token: Int) {
        content.addView(row().apply {
            gravity = Gravity.CENTER_VERTICAL
            addView(label("直播大厅", 25f, bold = true), LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f))
            addView(button("刷新") { render() })
        })
        loadSection(token, "直播大厅") {
            val rooms = objects(api.request("/api/live/home").optJSONArray("rooms"))
            // Asked only when logged in. A failure here becomes null so the room list still shows.
            val active = if (api.token.isNotEmpty()) runCatching { api.request("/api/live/one-to-one-active").optJSONObject("session") }.getOrNull() else null
            if (token != generation) return@loadSection
            // The shortcut appears only for a non-blank roomId; status "accepted" picks the
            // continue label.
            active?.optString("roomId").orEmpty().takeIf { it.isNotBlank() }?.let { activeRoom ->
                val accepted = active?.optString("status") == "accepted"
                content.addView(button(if (accepted) "继续一对一" else "查看一对一申请", true) { openRoom(activeRoom) })
            }
            if (rooms.isEmpty()) content.addView(label("暂无直播间", color = Palette.muted))
            renderCards(rooms, false)
        }
    }

    private fun renderCards(items: List<JSONObject>, video: Boolean) {
        // Lays cards two per row; 5 items give rows of 2, 2 and 1.
        items.chunked(2).forEach { pair ->
            row().also { line ->
                pair.forEach { item ->
                    val title = item.optString("title", "直播间")
                    val live = item.optString("state") == "live"
                    column().apply {
                        setBackground(rounded(Palette.panel))
                        clipToOutline = true
                        // Only videos and live rooms get a click handler; resting rooms stay
                        // inert.
                        if (video || live) {
                            isFocusable = true
                            isClickable = true
                            setOnClickListener {
                                if (video) openVideo(item) else openRoom(item.optString("roomId"))
                            }
                        }
                        addView(image(item.optString(if (video) "thumb" else "cover")), LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dp(110)))
                        column().also { meta ->
                            meta.padded(10, 8)
                            // A live room with viewerCount 12 shows "直播中 · 12 人"; a video shows
                            // its duration text.
                            val badge = if (video) item.optString("duration") else if (live) "直播中 · ${item.optInt("viewerCount")} 人" else "休息中"
                            meta.addView(label(badge, 12f, if (live) Palette.primary else Palette.muted, true))
                            meta.addView(label(title, 15f, bold = true).apply { maxLines = 2; ellipsize = TextUtils.TruncateAt.END })
                            addView(meta)
                        }
                    }.also { line.addView(it, LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, 1f).apply { setMargins(dp(4), dp(5), dp(4), dp(5)) }) }
                }
                // Keep a lone card at half width.
                if (pair.size == 1) line.addView(View(this), LinearLayout.LayoutParams(0, 1, 1f))
                content.addView(line)
            }
        }
    }

    /**
     * Held only in memory, so a new instance of this activity shows the age notice again.
     */
    private var videoConsent = false
    /**
     * source, category and videoPage survive renders. A new source resets category and page, and a
     * new category resets page.
     */
    internal var source = ""
    internal var category = ""
    internal var videoPage = 1

    private fun renderVideos(token: Int) {
        content.addView(label("视频专区", 25f, bold = true))
        if (!videoConsent) {
            content.gap()
            content.addView(label("此专区仅供成年人观看。", color = Palette.muted))
            content.addView(button("我已年满 18 岁", true) { videoConsent = true; render() })
            return
        }
        loadSection(token, "视频专区") {
            val sources = objects(api.request("/api/videos/sources").optJSONArray("sources"))
            if (token != generation) return@loadSection
            if (sources.isEmpty()) {
                content.addView(label("暂无视频来源"))
                return@loadSection
            }
            // Falls back to the first source when the stored id is absent, as with the initial "".
            val current = sources.firstOrNull { it.optString("id") == source } ?: sources.first()
            source = current.optString("id")
            // The source buttons are added before the video page loads, which is why the token is
            // checked again after that request.
            content.addView(row().apply { sources.forEach { item -> addView(button(item.optString("name"), item.optString("id") == source) { source = item.optString("id"); category = ""; videoPage = 1; render() }) } })
            val categories = objects(current.optJSONArray("categories"))
            content.addView(HorizontalScrollView(this).apply {
                isHorizontalScrollBarEnabled = false
                addView(row().apply { categories.forEach { item -> addView(button(item.optString("name"), item.optString("id") == category) { category = item.optString("id"); videoPage = 1; render() }) } })
            })
            val page = api.request("/api/videos?source=${encode(source)}&cat=${encode(category)}&page=$videoPage")
            if (token != generation) return@loadSection
            val videos = objects(page.optJSONArray("items"))
            renderCards(videos, true)
            if (videos.isEmpty()) content.addView(label("本页没有视频", color = Palette.muted))
            content.addView(row().apply {
                gravity = Gravity.CENTER_VERTICAL
                // Disabled on page 1.
                addView(button("上一页") { videoPage--; render() }.apply { isEnabled = videoPage > 1 })
                addView(label("第 $videoPage 页", 13f, Palette.muted).apply { gravity = Gravity.CENTER }, LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f))
                // Disabled from page 50 on, or when this page came back empty.
                addView(button("下一页") { videoPage++; render() }.apply { isEnabled = videoPage < 50 && videos.isNotEmpty() })
            })
        }
    }

    private fun openVideo(item: JSONObject) {
        // The item's own source wins over the selected one, and a blank id opens nothing.
        val videoSource = item.optString("source", source)
        val id = item.optString("id").ifBlank { return }
        startActivity(Intent(this, VideoActivity::class.java)
            .putExtra("videoId", id)
            .putExtra("source", videoSource)
            .putExtra("title", item.optString("title")))
    }

    private fun renderInvite(token: Int) {
        content.addView(label("邀请好友", 25f, bold = true))
        if (api.token.isEmpty()) {
            // Calls showLogin directly, so no action is deferred; the render after login shows the
            // codes.
            content.addView(button("登录查看邀请码", true) { showLogin() })
            return
        }
        loadSection(token, "邀请") {
            val result = api.request("/api/invites")
            if (token != generation) return@loadSection
            val code = result.optString("code")
            content.gap()
            content.addView(label("已邀请 ${result.optInt("invited")} 人 · 累计奖励 ${money(result.optLong("earned"))} 金币"))
            content.addView(label(code, 27f, Palette.primary, true).apply { setTextIsSelectable(true) })
            content.addView(button("复制邀请码") { copy("邀请码", code) })
            // Built on the same host that handleLink accepts, so opening this link prefills the
            // code.
            val shareLink = "https://live-app.example/app/?invite=${encode(code)}"
            content.addView(label(shareLink, 13f, Palette.muted).apply { setTextIsSelectable(true) })
            content.addView(button("复制邀请链接", true) { copy("邀请链接", shareLink) })
        }
    }

    private fun renderAccount(token: Int) {
        content.addView(label("我的账户", 25f, bold = true))
        if (api.token.isEmpty()) {
            content.addView(button("登录 / 注册", true) { showLogin() })
            return
        }
        content.addView(button("充值金币", true) { wallet.topup() })
        content.addView(button("充值记录") { wallet.orders() })
        content.addView(button("提现邀请奖励") { wallet.withdraw() })
        content.addView(button("退出登录") {
            runAction {
                // A 401 means the session is already gone and logout continues. Other errors
                // propagate before the token is cleared.
                try { api.request("/api/auth/logout", json()) } catch (error: ApiError) { if (error.status != 401) throw error }
                api.saveToken("")
                render()
            }
        })
        loadSection(token, "账户") {
            val user = api.request("/api/auth/me").optJSONObject("user")
            // A missing wallet shows as 0 coins.
            val balance = api.request("/api/topups").optJSONObject("wallet")?.optLong("balance") ?: 0L
            // Index 1 places the summary just under the title, above the top-up button.
            if (token == generation) content.addView(label("${user?.optString("nickname") ?: ""} · ${money(balance)} 金币", 18f, Palette.gold, true), 1)
        }
    }

    private fun authenticated(action: () -> Unit) {
        if (api.token.isNotEmpty()) action() else { deferred = action; showLogin() }
    }

    private fun openRoom(id: String) {
        // Blank ids, such as a room card without roomId, do nothing.
        if (id.isBlank()) return
        authenticated { startActivity(Intent(this, LiveActivity::class.java).putExtra("roomId", id)) }
    }

    /**
     * Builds a login or registration dialog. Registration adds nickname, invite, captcha and a
     * captcha fetch button.
     */
    private fun showLogin(register: Boolean = false) {
        val form = column().apply { padded() }
        val account = field(if (register) "手机号" else "手机号或邮箱", InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS).also { form.addView(it) }
        val password = field("密码", InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_PASSWORD).also { form.addView(it) }
        val nickname = field("昵称")
        val inviteField = field("邀请码（选填）").apply { setText(invite) }
        val captcha = field("验证码")
        // Shared by the captcha fetch and the submit lambdas, so a fetch replaces the id that will
        // be sent.
        var captchaId = ""
        // lateinit because both lambdas refer to buttons that are assigned later.
        lateinit var captchaButton: Button
        lateinit var primary: Button
        if (register) {
            form.addView(nickname)
            form.addView(inviteField)
            form.addView(captcha)
            // The fetched text becomes the button label, and the form can be submitted only once a
            // non-blank id has arrived.
            captchaButton = button("获取验证码") { runAction {
                val result = api.request("/api/auth/captcha")
                captchaId = result.optString("id")
                captchaButton.text = result.optString("text", "刷新验证码")
                primary.isEnabled = captchaId.isNotBlank()
            } }
            form.addView(captchaButton)
        }
        lateinit var sheet: AlertDialog
        primary = button(if (register) "注册" else "登录", true) submit@{
            val name = account.text.toString().trim()
            val secret = password.text.toString()
            if (name.isEmpty() || secret.isEmpty()) {
                flash("请输入账号和密码")
                return@submit
            }
            // Blocks double submits. The finally re-enables the button after success or any error.
            primary.isEnabled = false
            runAction {
                try {
                    val body = json("account" to name, "password" to secret)
                    // The put calls fill body in place, and let turns the chain into the register
                    // path.
                    val path = if (register) body
                        .put("nickname", nickname.text.toString().trim())
                        .put("invite", inviteField.text.toString().trim())
                        .put("captchaId", captchaId)
                        .put("captcha", captcha.text.toString().trim())
                        .let { "/api/auth/register" }
                    else "/api/auth/password-login"
                    val result = api.request(path, body)
                    // getString throws when the reply has no token, so the dialog stays open and
                    // nothing is saved.
                    api.saveToken(result.getString("token"))
                    // Copied and cleared before dismiss, because the dismiss listener would clear
                    // deferred. The action then runs after the screen is rebuilt.
                    val next = deferred
                    deferred = null
                    sheet.dismiss()
                    render()
                    next?.invoke()
                } finally {
                    primary.isEnabled = true
                }
            }
        }
        // Registration stays disabled until a captcha has been fetched.
        primary.isEnabled = !register
        form.addView(primary)
        // Set while swapping between login and register so the pending action survives the dismiss.
        var switching = false
        // switching belongs to this dialog only; the new dialog starts with its own false flag, so
        // its dismissal still clears deferred.
        form.addView(button(if (register) "返回登录" else "注册账号") {
            switching = true
            sheet.dismiss()
            showLogin(!register)
        })
        sheet = dialog(if (register) "注册账号" else "登录 FStream", form)
        sheet.setOnDismissListener { if (!switching) deferred = null }
    }
}
