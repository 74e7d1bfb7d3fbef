/*
 * Tests the wallet sheets reached from the account tab: top-up packages and custom amounts, the
 * order list with details and a transaction hash, order status labels, and withdrawal of invite
 * rewards. Each test logs in, taps an account button, waits for the dialog and works inside it.
 * Results are then checked against the backend's orders, withdrawals and accounts.
 */
package com.lannorix.live

import android.widget.Button
import android.widget.Spinner
import com.lannorix.live.server.Server
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class WalletTest {
    private lateinit var backend: Server

    @Before fun serve() { backend = com.lannorix.live.serve() }

    @After fun stop() = backend.stop()

    /**
     * Adds a manual USDT order for the demo account, with id "X" followed by the status, straight
     * to the backend.
     */
    private fun order(status: String, reason: String = "") = JSONObject().put("id", "X$status").put("account", "demo")
        .put("status", status).put("rejectionReason", reason).put("amount", "20").put("channel", "crypto").put("currency", "USDT")
        .put("coins", 2400).put("destination", "TAddr").put("manual", true).put("txid", "").put("createdAt", 0)
        .also(backend.orders::add)

    /**
     * Logs in, taps the account button and waits until its dialog is open.
     */
    private fun open(button: String): android.view.View {
        main().login().root().tap(button)
        settle { dialog() != null }
        return sheet()
    }

    @Test
    fun topUpOffersTheFirstEnabledChannelsWholePricesAndShowsTheNewOrder() {
        val form = open("充值金币")
        assertTrue(form.shows("付款方式 · USDT / TRC20"))
        assertTrue(form.shows("1,200 金币 · 10 USDT") && form.shows("6,000 金币 · 50 USDT"))
        // The test expects no 500-coin package to be offered.
        assertFalse(form.shows("500 金币"))
        form.tap("1,200 金币 · 10 USDT")
        settle { dialogShows("充值订单") }
        val details = sheet()
        assertTrue(details.shows("待付款") && details.shows("实付 10 USDT · TRON (TRC20)"))
        details.tap("复制收款地址")
        assertEquals("TXYZ1s2dDemoReceivingAddress9Qk", clipboard())
        assertEquals(1200L, backend.orders.last().getLong("coins"))
    }

    @Test
    fun customAmountMustBeAWholeNumberWithinTheChannelsLimits() {
        val form = open("充值金币")
        val confirm = form.find("确认充值")
        // Refused in turn: below 10, a signed number, above 10000, and a fraction.
        for (bad in listOf("5", "+20", "10001", "12.5")) {
            form.fill("自定义金额（10 至 10000 的整数）", bad)
            assertFalse(bad, confirm.isEnabled)
        }
        form.fill("自定义金额（10 至 10000 的整数）", "50")
        // The rate is 120 coins per USDT, as in 1200 for 10, so 50 gives 6,000.
        assertTrue(confirm.isEnabled && form.shows("可获得 6,000 金币"))
        confirm.performClick()
        // The two orders already in the backend plus the new one.
        settle { backend.orders.size == 3 }
        assertEquals(listOf("50", 6000L), backend.orders.last().let { listOf(it.getString("amount"), it.getLong("coins")) })
    }

    @Test
    fun ordersListOpensDetailsAndTakesATransactionHash() {
        order("pending")
        val list = open("充值记录")
        assertTrue(list.shows("已驳回 · 转账金额不符") && list.shows("余额 500 金币"))
        list.tap("20 USDT · 2,400 金币")
        val details = sheet()
        details.tap("复制收款地址")
        assertEquals("TAddr", clipboard())
        details.fill("转账后输入 64 位 TRON 交易哈希", "abc123")
        details.tap("提交转账凭证")
        assertEquals("请输入 64 位交易哈希", toast())
        // "ab" repeated 32 times is 64 characters.
        details.fill("转账后输入 64 位 TRON 交易哈希", "ab".repeat(32))
        details.tap("提交转账凭证")
        settle { sheet().shows("待审核") }
        // Changed on the backend; the sheet shows it only after the status is asked for again.
        backend.orders.last().put("status", "credited")
        sheet().tap("查询最新状态")
        settle { sheet().shows("已到账") }
        assertEquals("ab".repeat(32), backend.orders.last().getString("txid"))
    }

    @Test
    fun orderStatusLabels() {
        order("failed")
        order("awaiting")
        order("refunding")
        val list = open("充值记录")
        val labels = views(list).filterIsInstance<Button>().map { it.text.toString() }.filter { "USDT" in it }
        // Each button's label is the text after its newline, up to " ·".
        assertEquals(listOf("处理中", "待审核", "未完成", "已驳回", "已到账"), labels.map { it.substringAfter("\n").substringBefore(" ·") })
    }

    @Test
    fun withdrawRefusesTooFewCoinsThenSubmits() {
        val form = open("提现邀请奖励")
        assertTrue(form.shows("可提现 3,000 金币 · 最低 1,000 金币"))
        // 500 is below the 1,000 minimum, so the request is refused with a toast.
        form.fill("提现金币数量", "500")
        form.fill("Pix 收款键或 TRC20 地址", "TRC20address")
        form.tap("提交提现申请")
        assertEquals("核对金币数量和收款信息", toast())
        form.fill("提现金币数量", "1500")
        // Position 1 is expected to pick the "usdt" method.
        views(form).filterIsInstance<Spinner>().single().setSelection(1)
        form.tap("提交提现申请")
        settle { toast() == "提现申请已提交" }
        assertEquals(listOf(1500L, "usdt"), backend.withdrawals.single().let { listOf(it.getLong("coins"), it.getString("method")) })
        // 3000 − 1500 is left as reward.
        assertEquals(1500L, backend.accounts[0].getLong("reward"))
    }
}
