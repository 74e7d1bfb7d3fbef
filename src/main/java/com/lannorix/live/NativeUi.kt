package com.lannorix.live

import java.text.NumberFormat
import java.util.Locale

/**
 * Locale.US grouping, independent of device locale: 1234567 becomes "1,234,567".
 */
internal fun money(coins: Long): String =
    NumberFormat.getIntegerInstance(Locale.US).format(coins)
