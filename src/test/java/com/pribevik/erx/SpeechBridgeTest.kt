/*
 * Drives speech recognition from the bridge with synthetic 16 kHz audio fed through
 * ShadowAudioRecord: a 300 Hz tone, half a second of silence, then a 500 Hz tone. The first test
 * expects a partial for the first tone and a final text naming both. The second test checks three
 * cases: cancelling yields no final event, cancelling before the model unpacks yields no event at
 * all, and a failed unpack gives a single error.
 */
package com.pribevik.erx

import android.Manifest
import java.io.File
import kotlin.math.PI
import kotlin.math.sin
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAudioRecord

@RunWith(RobolectricTestRunner::class)
class SpeechBridgeTest {

    /**
     * Amplitude 8000 of a possible 32767. A 0.6 s tone is 9,600 samples.
     */
    private fun tone(hz: Double, seconds: Double) =
        ShortArray((16000 * seconds).toInt()) { (8000 * sin(2 * PI * hz * it / 16000)).toInt().toShort() }

    /**
     * The 8,000 zeros are 25 frames of 320 samples, more than the 15 quiet frames the recognizer
     * needs to close an utterance.
     */
    private val audio = tone(300.0, 0.6) + ShortArray(8000) + tone(500.0, 0.6)
    @Volatile private var pos = 0

    private fun page(): Page {
        ShadowAudioRecord.setSource(object : ShadowAudioRecord.AudioRecordSource {
            override fun readInShortArray(data: ShortArray, offset: Int, size: Int, isBlocking: Boolean): Int {
                // Sleeps 2 ms per read, so the clip arrives over time instead of all at once.
                Thread.sleep(2)
                // Once the clip ends, reads return zeros, so longer recording only adds silence.
                for (i in 0 until size) data[offset + i] = if (pos < audio.size) audio[pos++] else 0
                return size
            }
        })
        return Page().also { shadowOf(it.activity.application).grantPermissions(Manifest.permission.RECORD_AUDIO) }
    }

    @Test
    fun pageGetsPartialAndFinalTextOfTheSpokenTones() {
        val page = page()
        page.bridge.startSpeech("cb")
        // Waits until the whole clip is consumed and the second word has shown up in some event.
        page.pump { pos >= audio.size && page.events.any { it.optString("text").contains("世界") } }
        assertTrue(page.events.any { it.getString("type") == "partial" && it.getString("text") == "你好" })
        page.bridge.stopSpeech()
        page.pump { "final" in page.types() }
        assertEquals("你好 世界", page.events.last { it.getString("type") == "final" }.getString("text"))
    }

    @Test
    fun cancelDropsTheFinalTextAndAFailedUnpackAnswersWithAnError() {
        val page = page()
        page.bridge.startSpeech("cb")
        page.pump { page.events.any { it.optString("text") == "你好" } }
        page.bridge.cancelSpeech()
        // The pump runs for a fixed 1.5 s, because the thing checked is an event that must not
        // arrive.
        val end = System.currentTimeMillis() + 1500
        page.pump { System.currentTimeMillis() > end }
        assertFalse("final" in page.types())

        // Cancelled while the model is still unpacking: no audio is read and no text comes.
        val early = page()
        early.bridge.startSpeech("cb")
        early.bridge.cancelSpeech()
        val later = System.currentTimeMillis() + 1500
        early.pump { System.currentTimeMillis() > later }
        assertEquals(listOf<String>(), early.types())

        // Internal storage refuses the model: a plain file stands where its folder goes.
        val other = page()
        // deleteRecursively first removes the folder unpacked by the earlier pages in this test,
        // then a plain file takes its place.
        File(other.activity.filesDir, "vosk-small-cn").apply { deleteRecursively(); writeText("") }
        other.bridge.startSpeech("cb")
        other.pump { "error" in other.types() }
        // Exactly one event comes, the error, with no partial before it.
        assertEquals(listOf("error"), other.types())
    }
}
