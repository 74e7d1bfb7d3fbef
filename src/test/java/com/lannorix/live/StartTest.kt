package com.lannorix.live

import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class StartTest {
    @Test
    fun iconResolves() {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        assertEquals("com.lannorix.live", activity.packageName)
        assert(activity.resources.getDrawable(R.drawable.fstream_icon, null).intrinsicWidth > 0)
    }
}
