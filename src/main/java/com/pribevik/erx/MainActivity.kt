/*
 * Turns bridge calls into Android work and routes the answers back. The camera and microphone
 * calls first pass a runtime-permission check on the UI thread, which runs the job at once or
 * parks it until the permission dialog answers. A granted photo request starts CaptureActivity.
 * The file path it returns is decoded and read by OcrEngine on a worker thread. Speech events
 * arrive through a listener, and each one becomes a JSON event. emit posts every answer to the UI
 * thread, because the WebView is only driven from there.
 */
package com.pribevik.erx

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.BitmapFactory
import android.os.Bundle
import android.webkit.JavascriptInterface
import android.webkit.WebView
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import kotlin.concurrent.thread
import org.json.JSONArray
import org.json.JSONObject

/**
 * 壳页面：WebView 加载 page_url，页面通过 window.erx 调用更新、拍照识字与语音识别，
 * 结果以 JSON 字符串回调 window[cb]。
 */
class MainActivity : AppCompatActivity() {

    /**
     * Not private: the tests read this view's shadow to see the loaded URL, the registered bridge
     * and each evaluated script.
     */
    lateinit var webView: WebView
    private lateinit var updater: AppUpdater
    private lateinit var ocr: OcrEngine
    private lateinit var speech: SpeechEngine

    /**
     * Holds the cb of the latest takePhoto that got past the permission check, and captureLauncher
     * always answers to it.
     */
    private var photoCb = ""
    /**
     * Only one job and one deniedCb are kept, so a second request made while a permission dialog
     * is up replaces the first.
     */
    private var pendingPermission: (() -> Unit)? = null
    private var deniedCb = ""

    /**
     * On a grant the parked job runs; otherwise an error event goes to deniedCb. The job is
     * cleared in both cases, so a later answer cannot run it again.
     */
    private val permissionLauncher = registerForActivityResult(ActivityResultContracts.RequestPermission()) { granted ->
        if (granted) pendingPermission?.invoke() else emit(deniedCb, JSONObject().put("type", "error").put("message", "权限被拒绝"))
        pendingPermission = null
    }

    /**
     * A missing path counts as a cancel even when the result code is OK, so the page gets either a
     * cancel event or the OCR outcome, never both.
     */
    private val captureLauncher = registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { res ->
        val path = res.data?.getStringExtra(CaptureActivity.EXTRA_RESULT_PATH)
        if (res.resultCode != Activity.RESULT_OK || path == null) {
            emit(photoCb, JSONObject().put("type", "cancel"))
        } else {
            recognizePhoto(path, photoCb)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        webView = WebView(this)
        webView.settings.javaScriptEnabled = true
        setContentView(webView)
        // The engines exist before the bridge is added and the page is loaded, so no page call can
        // reach an uninitialised lateinit field.
        updater = AppUpdater(this)
        ocr = OcrEngine(this)
        speech = SpeechEngine(this)
        webView.addJavascriptInterface(Bridge(), "erx")
        webView.loadUrl(getString(R.string.page_url))
    }

    override fun onDestroy() {
        updater.shutdown()
        speech.cancel()
        super.onDestroy()
    }

    inner class Bridge {
        @JavascriptInterface
        fun update(payloadJson: String, cb: String) = updater.start(payloadJson, cb)

        @JavascriptInterface
        fun takePhoto(cb: String) = withPermission(Manifest.permission.CAMERA, cb) {
            // Set only once permission holds, so a refused request leaves photoCb as it was and is
            // answered through deniedCb instead.
            photoCb = cb
            captureLauncher.launch(Intent(this@MainActivity, CaptureActivity::class.java))
        }

        @JavascriptInterface
        fun startSpeech(cb: String) = withPermission(Manifest.permission.RECORD_AUDIO, cb) {
            speech.start(object : SpeechEngine.Listener {
                override fun onPartial(text: String) = emit(cb, JSONObject().put("type", "partial").put("text", text))
                override fun onFinal(text: String) = emit(cb, JSONObject().put("type", "final").put("text", text))
                // A null message falls back to a fixed text, so every error event carries a
                // message field.
                override fun onError(message: String?) = emit(cb, JSONObject().put("type", "error").put("message", message ?: "语音识别失败"))
            })
        }

        @JavascriptInterface
        fun stopSpeech() = speech.stop()

        @JavascriptInterface
        fun cancelSpeech() = speech.cancel()
    }

    /**
     * Runs on the UI thread, so the check, the parked-job fields and the launcher callbacks never
     * interleave.
     */
    private fun withPermission(permission: String, cb: String, job: () -> Unit) = runOnUiThread {
        if (ContextCompat.checkSelfPermission(this, permission) == PackageManager.PERMISSION_GRANTED) {
            job()
        } else {
            pendingPermission = job
            deniedCb = cb
            permissionLauncher.launch(permission)
        }
    }

    /**
     * A null decode is turned into an exception, so an unreadable file and an OCR failure end in
     * the same single error event. Each line keeps its box as left, top, width and height.
     */
    private fun recognizePhoto(path: String, cb: String) = thread(name = "erx-ocr") {
        val answer = try {
            val bitmap = BitmapFactory.decodeFile(path) ?: throw IllegalArgumentException("照片无法读取")
            val result = ocr.recognize(bitmap)
            val lines = JSONArray()
            for (l in result.lines) {
                lines.put(JSONObject().put("text", l.text).put("left", l.left).put("top", l.top).put("width", l.width).put("height", l.height))
            }
            JSONObject().put("type", "ocr").put("text", result.text).put("lines", lines)
        } catch (e: Exception) {
            JSONObject().put("type", "error").put("message", e.message ?: "识别失败")
        }
        emit(cb, answer)
    }

    /**
     * The payload is serialised first and then quoted as a JS string literal, so the page function
     * receives a string and must parse it itself. The window[cb] guard makes an undefined function
     * a no-op. For cb "cb" and {"type":"cancel"} the script is window["cb"] &&
     * window["cb"]("{\"type\":\"cancel\"}").
     */
    private fun emit(cb: String, payload: JSONObject) {
        val json = payload.toString()
        runOnUiThread {
            webView.evaluateJavascript(
                "window[${JSONObject.quote(cb)}] && window[${JSONObject.quote(cb)}](${JSONObject.quote(json)})",
                null
            )
        }
    }
}
