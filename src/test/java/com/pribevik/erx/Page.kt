package com.pribevik.erx

import android.content.Intent
import android.os.Looper
import org.json.JSONObject
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

/** MainActivity as the page sees it: its `erx` bridge and the JSON each `window[cb](json)` call hands back. */
class Page {
    val activity: MainActivity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
    val bridge = shadowOf(activity.webView).getJavascriptInterface("erx") as MainActivity.Bridge
    val events = mutableListOf<JSONObject>()
    private var seen: String? = null

    /** Runs the main looper one task at a time, recording each new callback, until [until] holds (20 s at most). */
    fun pump(until: () -> Boolean) {
        val looper = shadowOf(Looper.getMainLooper())
        val end = System.currentTimeMillis() + 20_000
        while (!until() && System.currentTimeMillis() < end) {
            record()
            if (looper.isIdle) Thread.sleep(10) else looper.runOneTask()
            record()
        }
    }

    fun types() = events.map { it.getString("type") }

    /** Asks for a photo through the bridge, hands MainActivity the (resultCode, data) that [result] gives for the intent it started, and returns the page's answer. */
    fun takePhoto(result: (Intent) -> Pair<Int, Intent?>): JSONObject {
        bridge.takePhoto("cb")
        val started = shadowOf(activity).nextStartedActivityForResult
        val (code, data) = result(started.intent)
        val before = events.size
        shadowOf(activity).receiveResult(started.intent, code, data)
        pump { events.size > before }
        return events.last()
    }

    private fun record() {
        val js = shadowOf(activity.webView).lastEvaluatedJavascript
        if (js == null || js === seen) return
        seen = js
        events.add(JSONObject(JSONObject("{\"v\":" + js.substringAfterLast("](").removeSuffix(")") + "}").getString("v")))
    }
}
