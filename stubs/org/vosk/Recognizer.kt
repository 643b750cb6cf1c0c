// Stand-in for the Vosk library's Recognizer (not served by the registries here). It splits the
// audio into utterances at silence and names each one by its dominant pitch, measured from zero
// crossings, through the model's word table; results are JSON as Vosk gives them.
package org.vosk

import java.io.IOException
import kotlin.math.abs
import org.json.JSONObject

class Recognizer(private val model: Model, private val sampleRate: Float) : AutoCloseable {

    private val frame = (sampleRate / 50).toInt()
    private val silenceFrames = 15
    private val pending = ArrayList<Short>()
    private var voiced = ArrayList<Short>()
    private var quietRun = 0
    private var closedText = ""

    init {
        if (sampleRate <= 0f) throw IOException("Failed to create a recognizer")
    }

    /** True when a run of silence has closed an utterance; its text is then in [result]. */
    fun acceptWaveForm(data: ShortArray, len: Int): Boolean {
        var closed = false
        for (i in 0 until len) {
            pending.add(data[i])
            if (pending.size < frame) continue
            val loud = pending.sumOf { abs(it.toInt()) } / frame > 500
            if (loud) {
                voiced.addAll(pending)
                quietRun = 0
            } else if (voiced.isNotEmpty() && ++quietRun >= silenceFrames) {
                closedText = word(voiced)
                voiced = ArrayList()
                closed = true
            }
            pending.clear()
        }
        return closed
    }

    val result: String
        get() = JSONObject().put("text", closedText).toString().also { closedText = "" }

    val partialResult: String
        get() = JSONObject().put("partial", word(voiced)).toString()

    val finalResult: String
        get() = JSONObject().put("text", word(voiced)).toString().also { voiced = ArrayList() }

    private fun word(samples: List<Short>): String {
        if (samples.isEmpty()) return ""
        var crossings = 0
        for (i in 1 until samples.size) if ((samples[i - 1] < 0) != (samples[i] < 0)) crossings++
        val hz = crossings / 2.0 * sampleRate / samples.size
        return model.words.minByOrNull { abs(it.first - hz) }?.takeIf { abs(it.first - hz) < 60 }?.second ?: ""
    }

    override fun close() {}
}
