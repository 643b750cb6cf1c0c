package com.pribevik.erx

import android.Manifest
import android.os.Looper
import kotlin.math.PI
import kotlin.math.sin
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAudioRecord

@RunWith(RobolectricTestRunner::class)
class SpeechBridgeTest {

    private fun tone(hz: Double, seconds: Double) =
        ShortArray((16000 * seconds).toInt()) { (8000 * sin(2 * PI * hz * it / 16000)).toInt().toShort() }

    @Test
    fun pageGetsPartialAndFinalTextOfTheSpokenTones() {
        val audio = tone(300.0, 0.6) + ShortArray(8000) + tone(500.0, 0.6)
        var pos = 0
        ShadowAudioRecord.setSource(object : ShadowAudioRecord.AudioRecordSource {
            override fun readInShortArray(data: ShortArray, offset: Int, size: Int, isBlocking: Boolean): Int {
                Thread.sleep(2)
                for (i in 0 until size) data[offset + i] = if (pos < audio.size) audio[pos++] else 0
                return size
            }
        })
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        shadowOf(activity.application).grantPermissions(Manifest.permission.RECORD_AUDIO)
        val bridge = shadowOf(activity.webView).getJavascriptInterface("erx") as MainActivity.Bridge
        val events = mutableListOf<JSONObject>()
        val looper = shadowOf(Looper.getMainLooper())
        fun pump(until: () -> Boolean) {
            val end = System.currentTimeMillis() + 20_000
            while (!until() && System.currentTimeMillis() < end) {
                if (looper.isIdle) Thread.sleep(10) else {
                    looper.runOneTask()
                    val js = shadowOf(activity.webView).lastEvaluatedJavascript ?: continue
                    events.add(JSONObject(JSONObject("{\"v\":" + js.substringAfterLast("](").removeSuffix(")") + "}").getString("v")))
                }
            }
        }
        bridge.startSpeech("cb")
        pump { pos >= audio.size && events.any { it.optString("text").contains("世界") } }
        assertTrue(events.any { it.getString("type") == "partial" && it.getString("text") == "你好" })
        bridge.stopSpeech()
        pump { events.any { it.getString("type") == "final" } }
        assertEquals("你好 世界", events.last { it.getString("type") == "final" }.getString("text"))
    }
}
