/*
 * Drives MainActivity under Robolectric against a fresh local backend for each test. It covers the
 * lobby, login and registration, links that open a room or carry an invite, the free video zone
 * with its consent and paging, the player, and the invite and account tabs. Tests change backend
 * state, tap by visible text and wait with settle, and they read the activity that MainActivity
 * starts through awaitStarted.
 */
package com.lannorix.live

import android.content.Intent
import android.net.Uri
import android.widget.VideoView
import com.lannorix.live.server.Server
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    private lateinit var backend: Server

    @Before fun serve() { backend = com.lannorix.live.serve() }

    @After fun stop() = backend.stop()

    @Test
    fun startShowsHeaderTabsAndLobby() {
        val screen = main().root()
        settle { screen.shows("夜色电台") }
        listOf("FStream", "充值", "直播大厅", "刷新", "首页", "免费区", "邀请", "我的").forEach { assertTrue(it, screen.shows(it)) }
        assertEquals("com.lannorix.live", screen.context.packageName)
        assertTrue(screen.resources.getDrawable(R.drawable.fstream_icon, null).intrinsicWidth > 0)
    }

    @Test
    fun lobbyShowsTwoCardsARowRefreshesAndOpensOnlyLiveRoomsAfterLogin() {
        val activity = main()
        val screen = activity.root()
        settle { screen.shows("清晨瑜伽") }
        // Three parents up from a card's title is the row that holds the card, so two titles in
        // one row mean two cards per row.
        fun line(title: String) = screen.find(title).parent.parent.parent
        assertSame(line("夜色电台"), line("周末派对"))
        assertNotSame(line("夜色电台"), line("清晨瑜伽"))
        assertTrue(screen.shows("直播中 · 36 人") && screen.shows("休息中"))
        screen.tapCard("清晨瑜伽")
        // Tapping a resting room does nothing, not even the login sheet.
        assertNull(dialog())
        backend.rooms.getValue("r1").put("title", "深夜电台")
        screen.tap("刷新")
        settle { screen.shows("深夜电台") }
        screen.tapCard("深夜电台")
        // A live room tapped while logged out asks for login first, then starts that room.
        enterLogin()
        assertEquals("r1", activity.awaitStarted().getStringExtra("roomId"))
    }

    @Test
    fun lobbyOffersTheWayBackToAnActiveOneToOne() {
        // A pending booking for the seeded account makes the lobby offer a way back to it.
        backend.requests.add(JSONObject().put("key", "k").put("roomId", "r1").put("account", "demo").put("minutes", 10).put("status", "pending"))
        val activity = main().login()
        activity.root().tap("首页")
        settle { activity.root().shows("查看一对一申请") }
        activity.root().tap("查看一对一申请")
        assertEquals("r1", activity.awaitStarted().getStringExtra("roomId"))
    }

    @Test
    fun aFailedLoadShowsRetry() {
        // Nothing listens on port 1, so the lobby load fails.
        pointAt("http://127.0.0.1:1")
        val screen = main().root()
        settle { screen.shows("重试") }
        assertFalse(screen.shows("夜色电台"))
        // MainActivity's Api already exists, so the shared address is set directly instead of
        // through pointAt.
        server = backend.url
        screen.tap("重试")
        settle { screen.shows("夜色电台") }
        assertFalse(screen.shows("重试"))
    }

    @Test
    fun loginRefusesAnEmptyFieldAndAWrongPasswordThenLogsInAndOut() {
        val activity = main()
        val screen = activity.root()
        screen.tap("我的")
        screen.tap("登录 / 注册")
        sheet().tap("登录")
        assertEquals("请输入账号和密码", toast())
        enterLogin(password = "wrong")
        settle { toast() == "账号或密码错误" }
        enterLogin()
        settle { screen.shows("小鹿 · 500 金币") }
        screen.tap("退出登录")
        settle { screen.shows("登录 / 注册") }
        // Logging out leaves an empty token, so later requests carry no Authorization header.
        assertEquals("", activity.api.token)
    }

    @Test
    fun registerTakesTheCaptchaAndTheLinkedInvite() {
        val screen = main("https://live-app.example/app/?invite=DEMO01").root()
        screen.tap("我的")
        screen.tap("登录 / 注册")
        sheet().tap("注册账号")
        val form = sheet()
        assertEquals("DEMO01", form.field("邀请码（选填）").text.toString())
        // Register stays disabled until a captcha has been fetched.
        assertFalse(form.find("注册").isEnabled)
        form.tap("获取验证码")
        settle { form.find("注册").isEnabled }
        // The fetched captcha is shown as four digits and read back from the screen.
        val code = views(form).map { it as? android.widget.TextView }.first { it?.text?.matches(Regex("[0-9]{4}")) == true }!!.text
        form.fill("手机号", "13800000000")
        form.fill("密码", "secret1")
        form.fill("昵称", "新朋友")
        form.fill("验证码", code.toString())
        form.tap("注册")
        settle { screen.shows("新朋友 · 0 金币") }
        // The demo account had 2 invites, as the invite tab test shows, so this registration makes
        // 3.
        assertEquals(3, backend.accounts.first { it.getString("account") == "demo" }.getInt("invited"))
    }

    @Test
    fun aLinkOpensItsRoomAfterLoginAndSoDoesALaterOne() {
        val controller = Robolectric.buildActivity(MainActivity::class.java,
            Intent(Intent.ACTION_VIEW, Uri.parse("https://live-app.example/app/?roomId=r1&invite=DEMO01"))).setup()
        enterLogin()
        assertEquals("r1", controller.get().awaitStarted().getStringExtra("roomId"))
        // Once logged in, a later link starts its room directly, without another login.
        controller.newIntent(Intent(Intent.ACTION_VIEW, Uri.parse("https://live-app.example/app/?roomId=r2")))
        assertEquals("r2", controller.get().awaitStarted().getStringExtra("roomId"))
    }

    @Test
    fun linksWithABadRoomOrInviteOrHostAreDropped() {
        // "r1!" and "DEMO-01" hold characters a valid room id or invite code may not, so both are
        // dropped and no login sheet opens.
        main("https://live-app.example/app/?roomId=r1!&invite=DEMO-01").root().apply {
            assertNull(dialog())
            tap("我的")
            tap("登录 / 注册")
        }
        sheet().tap("注册账号")
        assertTrue(sheet().field("邀请码（选填）").text.isEmpty())
        dialog()!!.dismiss()
        // A link on another host is ignored even when its room id is valid.
        main("https://other.example/app/?roomId=r1")
        assertNull(dialog())
    }

    @Test
    fun freeZoneAsksConsentThenPagesSourcesAndCategories() {
        val activity = main()
        val screen = activity.root()
        screen.tap("免费区")
        assertFalse(screen.shows("雪山日出"))
        screen.tap("我已年满 18 岁")
        settle { screen.shows("雪山日出") }
        // The first page holds 雪山日出 and 街角咖啡, while 森林小径 is on the next page.
        assertTrue(screen.shows("街角咖啡") && !screen.shows("森林小径") && screen.shows("第 1 页"))
        assertFalse(screen.find("上一页").isEnabled)
        screen.tap("下一页")
        settle { screen.shows("森林小径") }
        screen.tap("城市")
        settle { screen.shows("夜的城市") }
        // Changing category goes back to page 1.
        assertTrue(screen.shows("第 1 页") && !screen.shows("雪山日出"))
        screen.tap("经典")
        settle { screen.shows("老电影片段") }
        screen.tapCard("老电影片段")
        val intent = activity.awaitStarted()
        assertEquals(listOf("v6", "s2", "老电影片段"), listOf("videoId", "source", "title").map(intent::getStringExtra))
    }

    @Test
    fun pagingStopsAfterAnEmptyPage() {
        val activity = main()
        // Set before the zone opens, so the first load asks for page 3, which is empty.
        activity.videoPage = 3
        activity.root().tap("免费区")
        activity.root().tap("我已年满 18 岁")
        settle { activity.root().shows("本页没有视频") }
        assertFalse(activity.root().find("下一页").isEnabled)
        assertTrue(activity.root().find("上一页").isEnabled)
    }

    @Test
    fun videoPlaysItsUrlOrShowsANotice() {
        fun open(id: String) = Robolectric.buildActivity(VideoActivity::class.java, Intent()
            .putExtra("videoId", id).putExtra("source", "s1").putExtra("title", "t")).setup().get().root()
        val player = views(open("v1")).filterIsInstance<VideoView>().single()
        settle { shadowOf(player).videoURIString != null }
        // The player's address is the server address followed by /media/ and the video id.
        assertEquals("$server/media/v1.mp4", shadowOf(player).videoURIString)
        val screen = open("v4")
        // v4 has no playable address.
        settle { screen.shows("暂时没有播放地址") }
    }

    @Test
    fun inviteTabShowsAndCopiesTheCodeAndLink() {
        val screen = main().login().root()
        screen.tap("邀请")
        settle { screen.shows("DEMO01") }
        // Counts are shown with thousands separators, so 3000 shows as 3,000.
        assertTrue(screen.shows("已邀请 2 人 · 累计奖励 3,000 金币"))
        screen.tap("复制邀请码")
        assertEquals("DEMO01", clipboard())
        screen.tap("复制邀请链接")
        assertEquals("https://live-app.example/app/?invite=DEMO01", clipboard())
    }

    @Test
    fun accountTabShowsNicknameBalanceAndItsButtons() {
        val screen = main().login().root()
        // The nickname and balance line is the second child of its parent.
        assertEquals(1, (screen.find("小鹿 · 500 金币").parent as android.view.ViewGroup).indexOfChild(screen.find("小鹿 · 500 金币")))
        listOf("充值金币", "充值记录", "提现邀请奖励", "退出登录").forEach { assertTrue(it, screen.shows(it)) }
    }
}
