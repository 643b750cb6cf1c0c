// Stand-in for the Vosk library's Model (not served by the registries here): it loads the word
// table of the stand-in model, lines of "<pitch Hz> <word>", from words.txt in the model folder.
package org.vosk

import java.io.File
import java.io.IOException

class Model(path: String) : AutoCloseable {

    internal val words: List<Pair<Double, String>>

    init {
        val table = File(path, "words.txt")
        if (!table.isFile) throw IOException("Failed to create a model")
        words = table.readLines().map { it.trim() }.filter { it.isNotEmpty() && !it.startsWith("#") }.map {
            val (hz, word) = it.split(Regex("\\s+"), 2)
            hz.toDouble() to word
        }
    }

    override fun close() {}
}
