/*
 * Starts MainActivity under Robolectric and checks, through the WebView's shadow, that onCreate
 * loaded the page_url resource and registered a Bridge under the name erx.
 */
package com.pribevik.erx

import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {

    @Test
    fun startLoadsThePageAndJoinsTheBridge() {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val web = shadowOf(activity.webView)
        assertEquals(activity.getString(R.string.page_url), web.lastLoadedUrl)
        assertTrue(web.getJavascriptInterface("erx") is MainActivity.Bridge)
    }
}
