/*
 * Tests text reading on JDK-drawn pictures of printed lines in two ways: directly through
 * OcrEngine, and through the page's takePhoto flow with a faked capture result. The second path
 * also covers the file decode, the worker thread and the JSON answer.
 */
package com.pribevik.erx

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.graphics.BitmapFactory
import java.awt.Color
import java.awt.Font
import java.awt.RenderingHints
import java.awt.image.BufferedImage
import java.io.File
import javax.imageio.ImageIO
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class OcrTest {

    /** A photo of printed lines, black on white, drawn with the JDK. */
    private fun photo(vararg lines: String): File {
        // Each line takes 80 pixels plus a 60-pixel margin. Two lines give a 640x220 picture with
        // baselines at y = 80 and y = 160.
        val img = BufferedImage(640, 60 + 80 * lines.size, BufferedImage.TYPE_INT_RGB)
        img.createGraphics().apply {
            color = Color.WHITE
            fillRect(0, 0, img.width, img.height)
            color = Color.BLACK
            // A 40-point font on 80-pixel spacing leaves white space between lines. If the named
            // font is missing, the JDK substitutes another one.
            font = Font("DejaVu Sans", Font.PLAIN, 40)
            setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON)
            lines.forEachIndexed { i, text -> drawString(text, 40, 80 + 80 * i) }
            dispose()
        }
        return File.createTempFile("photo", ".png").also { ImageIO.write(img, "png", it) }
    }

    @Test
    fun engineReadsEachPrintedLine() {
        val bitmap = BitmapFactory.decodeFile(photo("Open the door", "Close the window").path)
        val result = OcrEngine(RuntimeEnvironment.getApplication()).recognize(bitmap)
        // the model may read a capital letter in lower case, so words are compared case-insensitively
        assertEquals(listOf("open the door", "close the window"), result.lines.map { it.text.lowercase() })
    }

    @Test
    fun capturedPhotoIsReadForThePage() {
        val page = Page()
        shadowOf(page.activity.application).grantPermissions(Manifest.permission.CAMERA)
        val answer = page.takePhoto { intent ->
            assertEquals(CaptureActivity::class.java.name, intent.component!!.className)
            // CaptureActivity is never launched. This pair is fed to MainActivity as the finished
            // activity's result.
            Activity.RESULT_OK to Intent().putExtra(CaptureActivity.EXTRA_RESULT_PATH, photo("Open the door", "Close the window").path)
        }
        assertEquals("ocr", answer.getString("type"))
        // The text field joins the lines with a newline, top line first.
        assertEquals("open the door\nclose the window", answer.getString("text").lowercase())
        assertEquals(2, answer.getJSONArray("lines").length())
    }
}
