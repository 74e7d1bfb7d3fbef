/*
 * Drives LiveActivity under Robolectric against the local backend from serve(). Each test enters a
 * room through the lobby, changes backend state or the activity's fields directly, and then waits
 * with settle for the screen or the shared TRTC cloud to catch up. The cloud's room and remoteUser
 * record what the activity joined and whose video it shows, so they are cleared before each test.
 * Rooms are closed before the backend stops, so that no open activity answers the shared cloud
 * afterwards.
 */
package com.lannorix.live

import android.content.Intent
import android.widget.Button
import android.widget.ImageView
import com.lannorix.live.server.Server
import com.tencent.trtc.TRTCCloud
import java.net.HttpURLConnection
import java.net.URL
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class LiveActivityTest {
    private lateinit var backend: Server
    private val cloud = TRTCCloud.sharedInstance(null)

    @Before fun serve() {
        backend = com.lannorix.live.serve()
        // Cleared so that a join left over from an earlier test can't satisfy this test's waits.
        cloud.room = null
        cloud.remoteUser = null
    }

    @After fun stop() {
        closeRooms()
        backend.stop()
    }

    /**
     * Clears room first, so settle waits for a new join instead of seeing the previous one.
     */
    private fun rejoin(room: LiveActivity) {
        cloud.room = null
        room.reconnect()
        settle { cloud.room != null }
    }

    @Test
    fun joinEntersTheVideoRoomAndShowsTheHostsVideo() {
        val room = enterRoom("夜色电台")
        settle { cloud.remoteUser == "h1" && !room.root().shows("正在连接直播") && !room.root().shows("等待主播画面") }
        assertEquals(listOf(1001, "viewer-demo"), listOf(cloud.room.roomId, cloud.room.userId))
        assertTrue(room.root().shows("小雨  ·  37 人\n夜色电台"))
    }

    @Test
    fun digitOnlyRoomIdsInRangeGoInTheNumericField() {
        val room = enterRoom("夜色电台")
        // 4294967294 is 2^32−2, and its bits read as a signed Int give −2. 4294967295, "+5", "0"
        // and non-digit ids are all expected in the string field with roomId 0.
        for ((id, numeric) in listOf("4294967294" to -2, "4294967295" to 0, "+5" to 0, "0" to 0, "party-room" to 0)) {
            backend.rooms.getValue("r1").put("trtcRoomId", id)
            rejoin(room)
            assertEquals(id, numeric, cloud.room.roomId)
            // The string field stays empty whenever the numeric field is used.
            assertEquals(id, if (numeric == 0) id else "", cloud.room.strRoomId)
        }
    }

    @Test
    fun aNetworkErrorRetriesAndFinalStatusesClose() {
        main().login()
        // Nothing listens on port 1, so the room's first requests fail with a network error.
        pointAt("http://127.0.0.1:1")
        val room = Robolectric.buildActivity(LiveActivity::class.java, Intent().putExtra("roomId", "r1")).setup().get()
        settle { room.root().shows("网络连接失败，正在重试…") }
        // pointAt only reaches Api objects made later; setting server directly redirects the
        // activity's existing Api.
        pointAt(backend.url)
        server = backend.url
        settle { room.joined }
        // "nope" and "r3" stand for an unknown room and an ended one; both should close the
        // activity with a toast.
        for ((id, message) in listOf("nope" to "直播间不存在", "r3" to "直播已结束")) {
            val closed = Robolectric.buildActivity(LiveActivity::class.java, Intent().putExtra("roomId", id)).setup().get()
            settle { closed.isFinishing }
            assertEquals(message, toast())
        }
    }

    @Test
    fun chatShowsPolledMessagesOnceAndSendsOnlyNonEmptyOnes() {
        val room = enterRoom("夜色电台")
        // Written straight into the backend, so it reaches the screen only through the activity's
        // polling.
        backend.chat.getOrPut("r1") { mutableListOf() }.add(JSONObject().put("id", 9000).put("name", "阿明").put("text", "晚上好").put("type", "text"))
        settle { room.root().shows("阿明  晚上好") }
        // A blank-only message must not be posted.
        room.root().fill("说点什么…", "   ")
        room.root().tap("发送")
        room.root().fill("说点什么…", "你好")
        room.root().tap("发送")
        settle { room.root().shows("小鹿  你好") }
        // Lets more polls run, so a message shown twice would be counted.
        settle(3000)
        assertEquals(1, texts(room.root()).count { it == "小鹿  你好" })
        assertEquals(1, texts(room.root()).count { it == "阿明  晚上好" })
        // The injected message plus "你好", which shows the blank one was never posted.
        assertEquals(2, backend.chat.getValue("r1").size)
    }

    @Test
    fun appendMessageDropsRepeatsAndKeepsTheLast60() {
        val room = enterRoom("夜色电台")
        (1..70).forEach { room.appendMessage(JSONObject().put("id", it).put("name", "观众$it").put("text", "m")) }
        room.appendMessage(JSONObject().put("id", 70).put("name", "观众70").put("text", "m"))
        // The test expects a repeated id 70 and an id 0 to add nothing, since the last shown stays
        // 观众70.
        room.appendMessage(JSONObject().put("id", 0).put("name", "零").put("text", "m"))
        val shown = texts(room.root()).filter { it.endsWith("  m") }
        assertEquals(60, shown.size)
        assertEquals(listOf("观众11  m", "观众70  m"), listOf(shown.first(), shown.last()))
    }

    @Test
    fun giftsSendAfterConfirmationAndShortBalanceOffersTopUp() {
        val room = enterRoom("夜色电台")
        // The gift buttons exist only after the gift list has loaded.
        settle { room.gifts.isNotEmpty() }
        room.root().tap("礼物")
        assertTrue(sheet().shows("玫瑰 · 10 金币") && sheet().shows("余额 500 金币"))
        views(sheet()).filterIsInstance<Button>().filter { it.text == "赠送" }[0].performClick()
        confirm()
        // The first gift costs 10, so the balance goes from 500 to 490.
        settle { room.root().shows("490 金币") && room.root().shows("🎁 小鹿 送出 玫瑰 ×1") }
        room.root().tap("礼物")
        assertTrue(sheet().shows("1 · 小鹿 · 10 金币"))
        // The test expects the second gift to be refused for balance, with a top-up offer after
        // confirming.
        views(sheet()).filterIsInstance<Button>().filter { it.text == "赠送" }[1].performClick()
        confirm()
        settle { dialogShows("余额不足，请充值") }
        confirm()
        settle { dialogShows("金币充值") }
    }

    @Test
    fun aTrialCountsDownWithTheTicketOffered() {
        val room = enterRoom("周末派对")
        // The countdown shows minutes and seconds left of the trial, so the test accepts 02:xx or
        // 03:xx.
        assertTrue(room.root().find("免费试看").text.matches(Regex("免费试看 0[23]:[0-9]{2}")))
        assertTrue(room.root().shows("门票 100 金币 / 30 分钟"))
        assertEquals("party-room", cloud.room.strRoomId)
    }

    @Test
    fun aLockedRoomShowsItsCoverUntilATicketIsBought() {
        // With no free minutes the room is locked at once, so nothing is joined (cloud.room stays
        // null).
        backend.rooms.getValue("r2").put("freeMinutes", 0)
        val room = enterRoom("周末派对")
        assertNull(cloud.room)
        assertTrue(room.root().shows("直播画面暂不可看"))
        room.root().tap("门票 100 金币 / 30 分钟")
        confirm()
        settle { cloud.remoteUser == "h2" }
        assertFalse(room.root().shows("直播画面暂不可看"))
        // 500 − 100 for the ticket.
        assertEquals(400L, backend.accounts[0].getLong("coins"))
    }

    @Test
    fun heartbeatRejoinsWhenTheTrialRunsOut() {
        val room = enterRoom("周末派对")
        settle { cloud.remoteUser == "h2" }
        // Changed mid-session; the activity's periodic check must notice, cover the video and
        // leave the room.
        backend.rooms.getValue("r2").put("freeMinutes", 0)
        settle { room.root().shows("直播画面暂不可看") && cloud.room == null }
    }

    @Test
    fun timerRoundsUpAndCoversALockedTicketedRoom() {
        val room = enterRoom("夜色电台")
        // 61.5 s left is rounded up to 62 s, shown as 01:02.
        room.info = JSONObject().put("private", true).put("privateExpiresAt", System.currentTimeMillis() + 61_500)
        room.updateTimer()
        assertTrue(room.root().shows("一对一剩余 01:02"))
        // The trial started 70 s ago and lasted 1 minute, so it ended 10 s ago and the cover must
        // show.
        room.info = JSONObject().put("ticketEnabled", true).put("accessPrice", 5).put("accessMinutes", 9)
            .put("freeStartedAt", System.currentTimeMillis() - 70_000).put("freeMinutes", 1)
        room.updateTimer()
        assertTrue(room.root().shows("直播画面暂不可看") && !room.root().shows("免费试看"))
        // A live ticket lifts the cover and hides the ticket button.
        room.info.put("accessExpiresAt", System.currentTimeMillis() + 60_000)
        room.updateTimer()
        assertFalse(room.root().shows("直播画面暂不可看") || room.root().shows("门票 5 金币 / 9 分钟"))
    }

    @Test
    fun oneToOneIsBookedAcceptedAndEndsBackInTheSourceRoom() {
        val room = enterRoom("夜色电台")
        room.root().tap("一对一 20")
        // 121 is above the 10 to 120 range, so the booking is refused with a toast.
        sheet().fill("时长（分钟）", "121")
        sheet().tap("确认预约并付款")
        assertEquals("请输入 10 至 120 分钟", toast())
        sheet().fill("时长（分钟）", "15")
        sheet().tap("确认预约并付款")
        // 15 minutes at 20 coins a minute is 300.
        assertTrue(sheet().shows("支付 300 金币？"))
        confirm()
        settle { toast() == "申请已提交" }
        assertTrue(room.root().shows("等待主播"))
        // 500 − 300, charged when the booking is submitted.
        assertEquals(200L, backend.accounts[0].getLong("coins"))
        assertEquals(1, backend.requests.size)
        (URL("${backend.url}/host/accept?roomId=r1").openConnection() as HttpURLConnection).apply { requestMethod = "POST" }.responseCode
        // A status poll that left before the booking may clear pending; the button then leads on.
        settle { room.roomId != "r1" || room.root().shows("继续一对一") }
        if (room.roomId == "r1") room.root().tap("继续一对一")
        settle { room.joined }
        val private = room.roomId
        settle { room.root().shows("一对一剩余 1") }
        room.root().tap("分享")
        assertEquals("一对一房间仅限受邀用户", toast())
        // Expiring both the private room and the request should send the activity back to r1.
        backend.rooms.getValue(private).put("privateExpiresAt", 1)
        backend.requests[0].put("expiresAt", 1)
        settle { room.roomId == "r1" && room.joined }
        assertEquals("一对一已结束", toast())
    }

    @Test
    fun contactUnlocksAfterTopUpIsOffered() {
        // 10 coins is less than the 50 needed, so the first tap should offer a top-up.
        backend.accounts[0].put("coins", 10)
        val room = enterRoom("夜色电台")
        room.root().tap("解锁电报 50")
        settle { dialogShows("金币充值") }
        backend.accounts[0].put("coins", 500)
        room.root().tap("解锁电报 50")
        settle { dialogShows("@xiaoyu_live") }
        confirm()
        assertEquals("@xiaoyu_live", clipboard())
    }

    @Test
    fun hostProfileShowsPhotosAndBio() {
        val room = enterRoom("夜色电台")
        room.root().tap("主播简介")
        assertTrue(sheet().shows("每晚十点开播"))
        // Only one photo should be shown in the profile sheet.
        assertEquals(listOf("主播照片 1"), views(sheet()).filter { it.isShown && it is ImageView }.map { it.contentDescription })
    }

    @Test
    fun shareAndTopUpFromTheRoom() {
        val room = enterRoom("夜色电台")
        room.root().tap("分享")
        // Share starts a chooser, whose EXTRA_INTENT holds the actual share intent.
        val shared = shadowOf(room).nextStartedActivity.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!
        assertTrue(shared.getStringExtra(Intent.EXTRA_TEXT)!!.endsWith("?roomId=r1"))
        room.root().tap("500 金币")
        settle { dialogShows("金币充值") }
    }
}
