/*
 * Shows a back-camera preview and, when the shutter is pressed, saves one JPEG to the cache
 * directory and returns its absolute path under EXTRA_RESULT_PATH with RESULT_OK. startCamera
 * binds the preview and capture use cases asynchronously. shoot ignores taps until that binding
 * has set imageCapture, and the busy flag blocks repeated presses while a capture is in flight.
 * Cancel finishes without setting a result.
 */
package com.pribevik.erx

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.widget.ImageButton
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.camera.core.CameraSelector
import androidx.camera.core.ImageCapture
import androidx.camera.core.ImageCaptureException
import androidx.camera.core.Preview
import androidx.camera.lifecycle.ProcessCameraProvider
import androidx.camera.view.PreviewView
import androidx.core.content.ContextCompat
import java.io.File

/**
 * CameraX 拍照页：替代系统相机，按下拍照键即保存照片并返回其路径。
 */
class CaptureActivity : AppCompatActivity() {

    private lateinit var previewView: PreviewView
    /**
     * Stays null until the camera provider future completes and binding succeeds.
     */
    private var imageCapture: ImageCapture? = null
    /**
     * Set when a capture starts and cleared only on error, because a successful save finishes the
     * activity.
     */
    private var busy = false
    private var outputFile: File? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.capture_activity)

        previewView = findViewById(R.id.previewView)

        findViewById<TextView>(R.id.btnCancel).setOnClickListener { finish() }
        findViewById<ImageButton>(R.id.btnShutter).setOnClickListener { shoot() }

        startCamera()
    }

    private fun startCamera() {
        val future = ProcessCameraProvider.getInstance(this)
        // The listener runs on the main executor, so binding and any Toast happen on the UI
        // thread.
        future.addListener({
            try {
                val provider = future.get()
                val preview = Preview.Builder().build()
                preview.setSurfaceProvider(previewView.surfaceProvider)

                val capture = ImageCapture.Builder()
                    .setCaptureMode(ImageCapture.CAPTURE_MODE_MINIMIZE_LATENCY)
                    .build()
                imageCapture = capture

                // Clears earlier bindings so that the camera is not left with duplicate use cases
                // attached.
                provider.unbindAll()
                provider.bindToLifecycle(this, CameraSelector.DEFAULT_BACK_CAMERA, preview, capture)
            } catch (e: Exception) {
                // Any failure while getting the provider or binding shows a message and closes the
                // page.
                Toast.makeText(this, "相机启动失败：" + e.message, Toast.LENGTH_SHORT).show()
                finish()
            }
        }, ContextCompat.getMainExecutor(this))
    }

    private fun shoot() {
        if (busy) return
        val capture = imageCapture ?: return
        busy = true

        // The timestamp in the name keeps each shot's file distinct within the cache directory.
        val file = File(cacheDir, "shot_" + System.currentTimeMillis() + ".jpg")
        outputFile = file
        val options = ImageCapture.OutputFileOptions.Builder(file).build()
        capture.takePicture(
            options,
            ContextCompat.getMainExecutor(this),
            object : ImageCapture.OnImageSavedCallback {
                override fun onImageSaved(results: ImageCapture.OutputFileResults) {
                    // The caller reads the saved file's path from this extra.
                    setResult(Activity.RESULT_OK, Intent().putExtra(EXTRA_RESULT_PATH, file.absolutePath))
                    finish()
                }

                override fun onError(exception: ImageCaptureException) {
                    // Re-enables the shutter so the user can try again.
                    busy = false
                    Toast.makeText(this@CaptureActivity, "拍照失败：" + exception.message, Toast.LENGTH_SHORT).show()
                }
            }
        )
    }

    companion object {
        const val EXTRA_RESULT_PATH = "result_path"
    }
}
