/*
 * Downloads a newer APK on one background thread, reports each step to a JavaScript callback in
 * the activity's WebView, and then hands the file to the system installer on the main thread.
 * start queues run, which first compares the manifest versionCode with the installed one. It then
 * tries the first patch whose fromSha256 matches the installed APK's hash, and otherwise downloads
 * the full package. emit posts every status to window[cb] as a JSON string. The single worker
 * thread keeps runs from overlapping on the shared cache files soft-update.apk and
 * soft-update.patch.
 */
package com.pribevik.erx

import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.provider.Settings
import androidx.core.content.FileProvider
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import java.security.MessageDigest
import java.util.concurrent.Executors
import org.json.JSONArray
import org.json.JSONObject

// 安装包下载与安装。支持两条路径：全量 APK 与 bsdiff 增量补丁（省流量）。
// 补丁不可用或校验失败时自动回退全量包；清单提供 SHA-256 时校验最终安装包。
class AppUpdater(private val activity: MainActivity) {

    private val main = Handler(Looper.getMainLooper())
    private val pool = Executors.newSingleThreadExecutor { Thread(it, "erx-update") }

    fun start(payloadJson: String, cb: String) {
        pool.execute {
            try {
                run(payloadJson, cb)
            } catch (e: Exception) {
                // Any exception from run becomes one "error" event, including bad JSON, HTTP
                // failures and hash mismatches; a null message gets the default text.
                emit(cb, "error", message = e.message ?: "更新失败，请稍后重试")
            }
        }
    }

    fun shutdown() {
        // shutdownNow interrupts a running download, and any later start call throws because the
        // executor then rejects new tasks.
        pool.shutdownNow()
    }

    private fun run(payloadJson: String, cb: String) {
        val json = JSONObject(payloadJson)
        val pkg = json.optString("pkg", activity.packageName)
        val latestCode = json.optInt("versionCode", 0)
        // A missing or zero versionCode skips this check and always downloads; for example,
        // manifest 12 against installed 12 emits "latest" and stops.
        if (latestCode > 0) {
            val installedCode = installedVersionCode(pkg)
            if (latestCode <= installedCode) {
                emit(cb, "latest")
                return
            }
        }
        emit(cb, "checking")

        val sha256 = json.optString("sha256", "")
        val dest = File(activity.cacheDir, "soft-update.apk")
        // Removes an APK left by an earlier run, so the length and hash checks below only see
        // bytes written by this run.
        if (dest.exists()) dest.delete()

        // 优先尝试增量更新：只有已安装包哈希命中清单里某条补丁的 from 时才走；
        // 任何一步失败都删除半成品并回退全量下载。
        val installedFile = installedApkFile(pkg)
        // The hash is empty when no installed APK path is found, so the loop then skips every
        // patch.
        val installedHash = installedFile?.let(::sha256File).orEmpty()
        var usedPatch = false
        val patches = json.optJSONArray("patches") ?: JSONArray()
        for (i in 0 until patches.length()) {
            val p = patches.optJSONObject(i) ?: continue
            // The comparison ignores case, so uppercase hex in the manifest still matches the
            // lowercase output of sha256File.
            if (installedHash.isEmpty() || !p.optString("fromSha256").equals(installedHash, true)) continue
            val patchFile = File(activity.cacheDir, "soft-update.patch")
            try {
                download(p.optString("url"), patchFile, cb, p.optLong("size", 0))
                val pSha = p.optString("sha256", "")
                if (pSha.isNotEmpty() && !sha256File(patchFile).equals(pSha, true)) {
                    throw IOException("补丁校验失败")
                }
                emit(cb, "applying")
                // installedFile is non-null here, because a non-empty installedHash could only
                // come from an existing file.
                Bspatch.apply(installedFile!!, patchFile, dest)
                patchFile.delete()
                if (dest.length() <= 0L) throw IOException("补丁应用失败")
                // 清单声明了最终哈希时，重组后的安装包必须与之一致。
                if (sha256.isNotEmpty() && !sha256File(dest).equals(sha256, true)) {
                    throw IOException("安装包校验失败")
                }
                usedPatch = true
            } catch (e: Exception) {
                // Drops the half-built APK so the full download starts from an empty file.
                dest.delete()
                emit(cb, "fallback", message = e.message ?: "")
            }
            // Only the first matching patch is tried; on failure the code goes to the full
            // download rather than to later entries.
            break
        }

        if (!usedPatch) {
            download(json.optString("url"), dest, cb, json.optLong("size", 0))
            if (sha256.isNotEmpty() && !sha256File(dest).equals(sha256, true)) {
                dest.delete()
                throw IOException("安装包校验失败，请检查网络后重试")
            }
        }
        emit(cb, "done", mode = if (usedPatch) "patch" else "full")
        // install runs on the main thread because it starts activities.
        main.post { install(dest, cb) }
    }

    private fun installedVersionCode(pkg: String): Int {
        return try {
            val info = activity.packageManager.getPackageInfo(pkg, 0)
            // toInt keeps only the lower 32 bits of longVersionCode, so the comparison ignores any
            // major version part.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) info.longVersionCode.toInt() else @Suppress("DEPRECATION") info.versionCode
        } catch (e: Exception) { 0 }
    }

    private fun installedApkFile(pkg: String): File? = try {
        val info = activity.packageManager.getPackageInfo(pkg, 0)
        val path = if (pkg == activity.packageName) activity.packageCodePath else info.applicationInfo?.sourceDir
        if (path.isNullOrBlank()) null else File(path)
    } catch (e: Exception) {
        // When the lookup throws, the app's own package still falls back to its code path.
        if (pkg == activity.packageName) File(activity.packageCodePath) else null
    }

    private fun download(url: String, dest: File, cb: String, size: Long) {
        if (url.isBlank()) throw IOException("更新地址缺失")
        val conn = (URL(url).openConnection() as HttpURLConnection).apply {
            connectTimeout = 15_000
            readTimeout = 60_000
            instanceFollowRedirects = true
            setRequestProperty("User-Agent", "PribevikERXApp/1.0.4")
        }
        try {
            conn.connect()
            val code = conn.responseCode
            if (code !in 200..299) throw IOException("下载失败（HTTP $code）")
            // The manifest size is used only when the server sends no Content-Length; if both are
            // zero, no progress events are sent.
            val total = if (conn.contentLengthLong > 0) conn.contentLengthLong else size
            var read = 0L
            var lastPct = -1
            conn.inputStream.use { input ->
                FileOutputStream(dest).use { output ->
                    val buf = ByteArray(256 * 1024)
                    while (true) {
                        val n = input.read(buf)
                        if (n < 0) break
                        output.write(buf, 0, n)
                        read += n
                        if (total > 0) {
                            // For example, 3 MB read of 12 MB gives 25. coerceIn caps the value at
                            // 100 if the server sends more than declared, and events fire only on
                            // change, so at most 101 are sent.
                            val pct = (read * 100 / total).toInt().coerceIn(0, 100)
                            if (pct != lastPct) { lastPct = pct; emit(cb, "download", pct) }
                        }
                    }
                    // Forces the bytes to disk before the file is hashed, patched or installed.
                    output.fd.sync()
                }
            }
        } finally {
            conn.disconnect()
        }
    }

    private fun install(apk: File, cb: String) {
        try {
            if (!activity.packageManager.canRequestPackageInstalls()) {
                // The user must tap update again, which runs the whole download again.
                emit(cb, "need_permission", message = "请允许安装未知应用，返回后再点一次更新")
                activity.startActivity(
                    Intent(
                        Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
                        Uri.parse("package:${activity.packageName}")
                    )
                )
                return
            }
            // The authority must match a provider declared for this app whose paths cover
            // cacheDir; otherwise this throws and the catch reports "error".
            val uri = FileProvider.getUriForFile(
                activity,
                "${activity.packageName}.fileprovider",
                apk
            )
            val intent = Intent(Intent.ACTION_VIEW).apply {
                setDataAndType(uri, "application/vnd.android.package-archive")
                // The read grant lets the installer open the content URI.
                addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_GRANT_READ_URI_PERMISSION)
            }
            activity.startActivity(intent)
            emit(cb, "installing")
        } catch (e: Exception) {
            emit(cb, "error", message = e.message ?: "无法启动安装")
        }
    }

    private fun sha256File(file: File): String {
        val md = MessageDigest.getInstance("SHA-256")
        file.inputStream().use { stream ->
            val buf = ByteArray(1024 * 1024)
            while (true) {
                val n = stream.read(buf)
                if (n < 0) break
                md.update(buf, 0, n)
            }
        }
        // Produces 64 lowercase hex characters, which the case-insensitive comparisons above
        // expect.
        return md.digest().joinToString("") { "%02x".format(it) }
    }

    private fun emit(cb: String, type: String, pct: Int = -1, mode: String = "", message: String = "") {
        val payload = JSONObject().put("type", type)
        // The default values -1 and "" mean the key is left out of the payload.
        if (pct >= 0) payload.put("pct", pct)
        if (mode.isNotEmpty()) payload.put("mode", mode)
        if (message.isNotEmpty()) payload.put("message", message)
        val json = payload.toString()
        main.post {
            // Both the callback name and the payload are quoted as JavaScript strings, so the page
            // receives the JSON as text. The window[cb] guard skips the call when the page defines
            // no such function.
            activity.webView.evaluateJavascript(
                "window[${JSONObject.quote(cb)}] && window[${JSONObject.quote(cb)}](${JSONObject.quote(json)})",
                null
            )
        }
    }
}
