/*
 * Builds the wallet dialogs from server JSON fetched through ui.api inside ui.runAction: topping
 * up coins, listing topup orders, showing one order, and requesting a withdrawal. topup and orders
 * both lead to details, which can reopen itself with fresh order JSON or switch back to orders.
 * Each dialog is built into a padded column, and only then assigned to a lateinit sheet, so button
 * handlers run later can dismiss it. Submit paths block repeat taps, through a busy flag or by
 * disabling the button, until their request block's finally runs.
 */
package com.lannorix.live

import android.app.AlertDialog
import android.text.Editable
import android.text.InputType
import android.text.TextWatcher
import android.widget.ArrayAdapter
import android.widget.Button
import android.widget.Spinner
import java.text.DateFormat
import java.util.Date
import kotlinx.coroutines.Job
import org.json.JSONObject

internal class WalletUi(private val ui: NativeActivity) {
    /**
     * A getter rather than a stored value, so each use reads ui.api again.
     */
    private val api get() = ui.api

    fun topup() = ui.runAction {
        val catalog = api.request("/api/topups/catalog")
        // Only the first channel marked enabled is used; its id is later sent as "channel" and
        // picks each package's price field.
        val channel = objects(catalog.optJSONArray("channels")).firstOrNull { it.optBoolean("enabled") }
        if (channel == null) {
            ui.flash("充值通道暂不可用")
            return@runAction
        }
        val key = channel.optString("id")
        val currency = if (key == "crypto") "USDT" else channel.optString("currency")
        val content = ui.column().also(ui::padded)
        // Set while a topup request is in flight, so a second tap on any package or the custom
        // button is ignored; finally clears it even if the request throws.
        var busy = false
        lateinit var sheet: AlertDialog
        fun submit(payload: JSONObject) {
            if (busy) return
            busy = true
            ui.runAction {
                try {
                    // The channel key is added here, so every payload (package or custom) carries
                    // it.
                    payload.put("channel", key)
                    val created = api.request("/api/topups", payload)
                    val order = created.getJSONObject("order")
                    sheet.dismiss()
                    details(order)
                } finally {
                    busy = false
                }
            }
        }
        content.addView(ui.label("付款方式 · $currency" + if (key == "crypto") " / TRC20" else "", color = Palette.gold))
        val minAmount = channel.optInt("minAmount", 10)
        val maxAmount = channel.optInt("maxAmount", 10000)
        for (item in objects(catalog.optJSONArray("packages"))) {
            val price = item.optDouble(key)
            // Packages are shown only for whole, finite prices within the channel limits; with the
            // defaults 10..10000, a price of 9.5 or 20000 is skipped and 20.0 is shown as "20".
            if (!price.isNaN() && !price.isInfinite() && price % 1 == 0.0 && price >= minAmount && price <= maxAmount) {
                content.addView(ui.button("${money(item.optLong("coins"))} 金币 · ${price.toInt()} $currency") {
                    submit(json("packageId" to item.optString("id")))
                })
            }
        }
        // This field is only used for the custom amount; the limits shown in its hint are the same
        // ones amount() enforces.
        val custom = ui.field("自定义金额（$minAmount 至 $maxAmount 的整数）")
        custom.setRawInputType(InputType.TYPE_CLASS_NUMBER)
        val preview = ui.label("", 13f, Palette.gold)
        // With the 0.0 default every custom amount converts to 0 coins, which amount() rejects, so
        // the custom button stays disabled.
        val coinsPerUnit = channel.optDouble("coinsPerUnit", 0.0)
        // Coins for the entered custom amount, or null when the input is not an allowed whole amount
        fun amount(): Long? {
            val text = custom.text.toString()
            val value = text.toIntOrNull() ?: return null
            // toIntOrNull accepts a leading sign such as "-5" or "+5", so the digits-only regex
            // also rejects those; text too long for an Int is already null.
            if (!text.matches(Regex("[0-9]+")) || value !in minAmount..maxAmount) return null
            // Example: coinsPerUnit 100 and input "50" gives 5000 coins; results outside
            // 1..1,000,000 count as invalid.
            return (value * coinsPerUnit).toLong().takeIf { it in 1..1_000_000 }
        }
        val customButton = ui.button("确认充值", true) {
            // The raw text is sent instead of the coin count, so the displayed preview is only an
            // estimate here.
            amount()?.let { submit(json("customAmount" to custom.text.toString())) }
        }
        customButton.isEnabled = false
        custom.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(value: CharSequence?, from: Int, count: Int, after: Int) = Unit
            // Each edit reruns amount(), keeping the button state and the coin preview in step
            // with the current text.
            override fun onTextChanged(value: CharSequence?, from: Int, before: Int, count: Int) {
                val coins = amount()
                customButton.isEnabled = coins != null
                preview.text = if (coins == null) "" else "可获得 ${money(coins)} 金币"
            }
            override fun afterTextChanged(value: Editable?) = Unit
        })
        content.addView(custom)
        content.addView(preview)
        content.addView(customButton)
        // Assigned last; handlers above read sheet only when tapped, after this line has run.
        sheet = ui.dialog("金币充值", content)
    }

    fun orders(): Job = ui.runAction {
        val response = api.request("/api/topups")
        val content = ui.column().also(ui::padded)
        lateinit var sheet: AlertDialog
        content.addView(ui.label("余额 ${money(response.optJSONObject("wallet")?.optLong("balance") ?: 0L)} 金币", 17f, Palette.gold, true))
        // Refresh closes this dialog and calls orders() again, which fetches the list anew and
        // opens a new dialog.
        content.addView(ui.button("刷新") {
            sheet.dismiss()
            orders()
        })
        val items = objects(response.optJSONArray("orders"))
        if (items.isEmpty()) content.addView(ui.label("还没有充值记录", color = Palette.muted))
        for (item in items) {
            val reason = item.optString("rejectionReason")
            // createdAt is read as milliseconds since the epoch; zero or missing leaves the time
            // blank.
            val time = if (item.optLong("createdAt") > 0) DateFormat.getDateTimeInstance().format(Date(item.optLong("createdAt"))) else ""
            // The second line shows the rejection reason when present, otherwise the creation
            // time.
            content.addView(ui.button("${amount(item)} · ${money(item.optLong("coins"))} 金币\n${status(item)}" + if (reason.isNotBlank()) " · $reason" else " · $time") {
                sheet.dismiss()
                details(item)
            })
        }
        sheet = ui.dialog("充值记录", content)
    }

    /**
     * A failed order with a rejection reason shows as rejected, and without one as not completed;
     * any unknown status shows as in progress.
     */
    private fun status(item: JSONObject) = when (item.optString("status")) {
        "awaiting" -> "待审核"
        "failed" -> if (item.optString("rejectionReason").isNotBlank()) "已驳回" else "未完成"
        "pending" -> "待付款"
        "credited" -> "已到账"
        else -> "处理中"
    }

    /**
     * Crypto orders always show USDT, whatever the order's currency field says.
     */
    private fun amount(item: JSONObject) = "${item.optString("amount")} ${if (item.optString("channel") == "crypto") "USDT" else item.optString("currency")}"

    /**
     * Shows one order; the refresh and proof-submit paths dismiss this dialog and call details
     * again with the order JSON returned by the server.
     */
    private fun details(order: JSONObject) {
        val content = ui.column().also(ui::padded)
        lateinit var sheet: AlertDialog
        val orderId = order.optString("id")
        val status = order.optString("status")
        content.addView(ui.label("${amount(order)} · ${money(order.optLong("coins"))} 金币", 18f, Palette.gold, true))
        content.addView(ui.label(status(order), 16f, bold = true))
        content.addView(ui.label("订单号 $orderId", 12f, Palette.muted).apply { setTextIsSelectable(true) })
        if (order.optString("rejectionReason").isNotBlank()) content.addView(ui.label("驳回原因 ${order.optString("rejectionReason")}"))
        // Payment instructions appear only while the order is pending; the crypto pay amount falls
        // back to "amount" when "payAmount" is blank.
        if (status == "pending") {
            val instruction = order.optString("destination")
            val isCrypto = order.optString("channel") == "crypto"
            if (isCrypto) {
                val amount = order.optString("payAmount").ifBlank { order.optString("amount") }
                content.addView(ui.label("实付 $amount USDT · TRON (TRC20)", color = Palette.gold))
            }
            if (instruction.isNotBlank()) {
                content.addView(ui.label(instruction).apply { setTextIsSelectable(true) })
                content.addView(ui.button(if (isCrypto) "复制收款地址" else "复制付款码") { ui.copy("付款信息", instruction) })
            }
        }
        // Manual orders take a transfer hash while pending or awaiting review, prefilled with any
        // txid already stored.
        if (order.optBoolean("manual") && status in setOf("pending", "awaiting")) {
            val field = ui.field("转账后输入 64 位 TRON 交易哈希")
            field.setText(order.optString("txid"))
            content.addView(field)
            lateinit var submit: Button
            submit = ui.button("提交转账凭证", true) {
                val txid = field.text.toString().trim()
                // The hash must be exactly 64 hex characters after trimming; anything else stops
                // here without a request.
                if (!Regex("[A-Fa-f0-9]{64}").matches(txid)) {
                    ui.flash("请输入 64 位交易哈希")
                    return@button
                }
                submit.isEnabled = false
                ui.runAction {
                    try {
                        val response = api.request("/api/topups/${encode(orderId)}/paid", json("txid" to txid))
                        sheet.dismiss()
                        details(response.getJSONObject("order"))
                    } finally {
                        // Re-enabled in finally so a failed request leaves the button usable.
                        submit.isEnabled = true
                    }
                }
            }
            content.addView(submit)
        }
        content.addView(ui.button("查询最新状态") {
            ui.runAction {
                val response = api.request("/api/topups/${encode(orderId)}")
                sheet.dismiss()
                details(response.getJSONObject("order"))
            }
        })
        content.addView(ui.button("查看充值记录") {
            sheet.dismiss()
            orders()
        })
        sheet = ui.dialog("充值订单", content)
    }

    /**
     * Opens only when settings report withdrawals enabled; the limits come from the same response.
     */
    fun withdraw() = ui.runAction {
        val settings = api.request("/api/withdrawals/settings")
        if (!settings.optBoolean("enabled")) {
            ui.flash("提现暂未开放")
            return@runAction
        }
        val content = ui.column().also(ui::padded)
        lateinit var sheet: AlertDialog
        val minimum = settings.optLong("minCoins")
        // The withdrawable amount is the wallet's reward value, not its balance, with 0 when
        // wallet is absent.
        val available = settings.optJSONObject("wallet")?.optLong("reward") ?: 0L
        content.addView(ui.label("可提现 ${money(available)} 金币 · 最低 ${money(minimum)} 金币", color = Palette.gold))
        val coins = ui.field("提现金币数量")
        coins.setRawInputType(InputType.TYPE_CLASS_NUMBER)
        val account = ui.field("Pix 收款键或 TRC20 地址")
        val methods = arrayOf("Pix", "USDT（TRC20）")
        val method = Spinner(ui)
        method.adapter = ArrayAdapter(ui, android.R.layout.simple_spinner_dropdown_item, methods)
        content.addView(coins)
        content.addView(method)
        content.addView(account)
        lateinit var submit: Button
        submit = ui.button("提交提现申请", true) {
            val amount = coins.text.toString().toLongOrNull() ?: 0L
            // Unparsable input becomes 0, which fails whenever the minimum is above 0; the amount
            // must also not exceed the reward value, and the trimmed account needs at least 4
            // characters.
            if (amount < minimum || amount > available || account.text.toString().trim().length < 4) {
                ui.flash("核对金币数量和收款信息")
                return@button
            }
            submit.isEnabled = false
            ui.runAction {
                try {
                    // Spinner position 0 sends "pix"; any other position sends "usdt".
                    api.request("/api/withdrawals", json("coins" to amount, "method" to if (method.selectedItemPosition == 0) "pix" else "usdt", "account" to account.text.toString().trim()))
                    sheet.dismiss()
                    ui.flash("提现申请已提交")
                } finally {
                    submit.isEnabled = true
                }
            }
        }
        content.addView(submit)
        sheet = ui.dialog("提现邀请奖励", content)
    }

}
