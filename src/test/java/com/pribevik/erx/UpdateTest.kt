/*
 * Runs the updater end to end against an HTTP server on a free local port. The server holds APKs
 * and bsdiff patches built from the app's own installed package file. Each case sends a manifest
 * through the bridge and compares the event types the page receives, with download progress left
 * out. Most cases then check the install intent or the settings screen that was started. The
 * patches come from the bsdiff command, which must be on the PATH.
 */
package com.pribevik.erx

import android.provider.Settings
import androidx.core.content.FileProvider
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetSocketAddress
import java.security.MessageDigest
import kotlin.random.Random
import org.json.JSONArray
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class UpdateTest {

    /**
     * Maps a request path to its body. It is filled once by page() and read by the server's
     * handler.
     */
    private val files = mutableMapOf<String, ByteArray>()
    /**
     * Port 0 lets the system pick a free port. The server starts when the test instance is built
     * and stops after each test.
     */
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
        createContext("/") { ex ->
            val body = files[ex.requestURI.path]
            // A length of -1 sends the 404 with no body.
            if (body == null) ex.sendResponseHeaders(404, -1) else {
                ex.sendResponseHeaders(200, body.size.toLong())
                ex.responseBody.use { it.write(body) }
            }
            ex.close()
        }
        start()
    }
    private val base = "http://127.0.0.1:${server.address.port}"

    @After
    fun stop() = server.stop(0)

    /** FileProvider caches its roots statically; each Robolectric test has a new cache directory. */
    @Before
    fun forgetFileProviderRoots() =
        (FileProvider::class.java.getDeclaredField("sCache").apply { isAccessible = true }.get(null) as MutableMap<*, *>).clear()

    /**
     * Gives the lower-case hex SHA-256 used for every sha256 and fromSha256 field built here.
     */
    private fun sha(b: ByteArray) = MessageDigest.getInstance("SHA-256").digest(b).joinToString("") { "%02x".format(it) }

    private lateinit var old: ByteArray
    private lateinit var new: ByteArray

    /** [old] is the installed APK (packageCodePath); the server holds a new APK and bsdiff patches from [old]. */
    private fun page(canInstall: Boolean = true): Page {
        val page = Page()
        // Set on every page before the update runs. page(canInstall = false) leads to the
        // permission case.
        shadowOf(page.activity.packageManager).setCanRequestPackageInstalls(canInstall)
        // The files are built only once per test, since each later page reads the same installed
        // APK.
        if (files.isNotEmpty()) return page
        old = File(page.activity.packageCodePath).readBytes()
        // new differs from old in two bytes and has 5,000 random bytes appended, so both its hash
        // and its size differ.
        new = old.copyOf().also { it[500] = 1; it[it.size / 2] = 2 } + Random(2).nextBytes(5_000)
        val dir = kotlin.io.path.createTempDirectory().toFile()
        File(dir, "old").writeBytes(old)
        File(dir, "new").writeBytes(new)
        // other differs from new only in its first byte, so patching to it yields a file that
        // fails the manifest's sha256.
        File(dir, "other").writeBytes(new.copyOf().also { it[0] = 9 })
        for (name in listOf("new", "other")) {
            check(ProcessBuilder("bsdiff", "$dir/old", "$dir/$name", "$dir/$name.patch").inheritIO().start().waitFor() == 0)
            files["/$name.patch"] = File(dir, "$name.patch").readBytes()
        }
        files["/new.apk"] = new
        return page
    }

    /**
     * Defaults to versionCode 6 with new's hash and URL. The size is always new.size, whichever
     * file url names.
     */
    private fun payload(vararg patches: JSONObject, code: Int = 6, sha256: String = sha(new), url: String = "$base/new.apk") =
        JSONObject().put("versionCode", code).put("sha256", sha256).put("url", url).put("size", new.size)
            .put("patches", JSONArray(patches.toList())).toString()

    /**
     * fromSha256 defaults to the installed APK's hash. The sha256 is the patch file's own hash,
     * not the hash of the patched result.
     */
    private fun patch(from: String = sha(old), name: String = "new") =
        JSONObject().put("fromSha256", from).put("url", "$base/$name.patch").put("sha256", sha(files["/$name.patch"]!!))

    private fun Page.update(payload: String): List<String> {
        bridge.update(payload, "cb")
        // Waits for any of the four end states, then drops download events so lists compare
        // without them.
        pump { types().any { it in setOf("latest", "installing", "need_permission", "error") } }
        return types().filter { it != "download" }
    }

    @Test
    fun patchIsDownloadedAppliedAndHandedToTheInstaller() {
        val page = page()
        val types = page.update(payload(patch()))
        assertEquals(listOf("checking", "applying", "done", "installing"), types)
        // mode "patch" shows the APK was rebuilt from the patch rather than downloaded whole.
        assertEquals("patch", page.events.first { it.getString("type") == "done" }.getString("mode"))
        assertEquals(100, page.events.last { it.getString("type") == "download" }.getInt("pct"))
        val intent = shadowOf(page.activity).nextStartedActivity
        assertEquals("content", intent.data!!.scheme)
        assertEquals("com.pribevik.erx.fileprovider", intent.data!!.authority)
        // The installer gets a content URI from the app's FileProvider, and its bytes are exactly
        // new.
        assertArrayEquals(new, page.activity.contentResolver.openInputStream(intent.data!!)!!.readBytes())
    }

    @Test
    fun fullDownloadFallbackErrorsAndPermission() {
        // Same version as installed: nothing to do.
        assertEquals(listOf("latest"), page().update(payload(code = 5)))

        // No patch starts from the installed APK: full download.
        page().also { p ->
            assertEquals(listOf("checking", "done", "installing"), p.update(payload(patch(from = sha(new)))))
            assertEquals("full", p.events.first { it.getString("type") == "done" }.getString("mode"))
        }

        // The patched APK fails the manifest's hash: fall back to the full download.
        page().also { p ->
            assertEquals(listOf("checking", "applying", "fallback", "done", "installing"), p.update(payload(patch(name = "other"))))
            assertEquals("full", p.events.first { it.getString("type") == "done" }.getString("mode"))
        }

        // The full download fails the manifest's hash.
        page().also { p ->
            assertEquals(listOf("checking", "error"), p.update(payload(sha256 = sha(old))))
            // The manifest expects old's hash, so the downloaded new fails the check and no
            // install starts.
            assertTrue(p.events.last().getString("message").contains("校验失败"))
        }

        // HTTP failure.
        page().also { p ->
            assertEquals(listOf("checking", "error"), p.update(payload(url = "$base/missing.apk")))
            // The server's 404 status shows up in the error message.
            assertTrue(p.events.last().getString("message").contains("404"))
        }

        // Installing unknown apps not allowed: the page is told and the settings screen opens.
        page(canInstall = false).also { p ->
            assertEquals(listOf("checking", "done", "need_permission"), p.update(payload()))
            // need_permission follows done: the download completes before the install is refused.
            assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, shadowOf(p.activity).nextStartedActivity.action)
        }

        // Last, as it stays installed: a version above the manifest's is read from the package manager.
        page().also { p ->
            shadowOf(p.activity.packageManager).getInternalMutablePackageInfo(p.activity.packageName).longVersionCode = 6
            assertEquals(listOf("latest"), p.update(payload(code = 6)))
        }
    }
}
