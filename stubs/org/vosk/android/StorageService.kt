// Stand-in for the Vosk library's StorageService (not served by the registries here): it copies
// the model folder from the app's assets into internal storage and opens it as a Model.
package org.vosk.android

import android.content.Context
import java.io.File
import java.io.IOException
import org.vosk.Model

object StorageService {

    fun interface Callback<R> {
        fun onComplete(result: R)
    }

    @JvmStatic
    fun unpack(context: Context, sourcePath: String, targetPath: String, completeCallback: Callback<Model>, errorCallback: Callback<IOException>) {
        try {
            val files = context.assets.list(sourcePath).orEmpty()
            if (files.isEmpty()) throw IOException("Model not found in assets: $sourcePath")
            val dir = File(context.filesDir, "$targetPath/$sourcePath").apply { mkdirs() }
            for (name in files) {
                context.assets.open("$sourcePath/$name").use { input -> File(dir, name).outputStream().use { input.copyTo(it) } }
            }
            completeCallback.onComplete(Model(dir.absolutePath))
        } catch (e: IOException) {
            errorCallback.onComplete(e)
        }
    }
}
