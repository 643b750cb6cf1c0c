/*
 * Turns a Bitmap into recognized text plus per-line boxes using two model passes. recognize loads
 * both sessions on first use through ensureLoaded, then detect turns the detection probability map
 * into rectangles in source-bitmap pixels, and recognizeLine crops, scales and decodes each
 * rectangle. Blank results are dropped and the rest are sorted. The sessions, their input names
 * and the character list are shared state set once; because ensureLoaded and recognize are both
 * synchronized, calls on one instance run one at a time. copyAsset keeps the model files in app
 * storage and copies them again only when their size differs from the asset's declared length.
 */
package com.pribevik.erx

import ai.onnxruntime.OnnxTensor
import ai.onnxruntime.OrtEnvironment
import ai.onnxruntime.OrtSession
import android.content.Context
import android.graphics.Bitmap
import android.graphics.Rect
import java.io.File
import java.nio.FloatBuffer
import kotlin.math.roundToInt

/**
 * Nhận dạng chữ bằng ONNX:
 *   det.onnx  — tìm vùng có chữ
 *   rec.onnx  — CTC, nhận diện từng dòng
 * Chạy bằng ONNX Runtime; model được chép từ assets vào bộ nhớ trong một lần.
 */
class OcrEngine(private val context: Context) {

    /**
     * Coordinates are in source-bitmap pixels, taken from the padded detection rectangle.
     */
    data class Line(val text: String, val left: Int, val top: Int, val width: Int, val height: Int)
    data class Result(val text: String, val lines: List<Line>)

    private val env: OrtEnvironment = OrtEnvironment.getEnvironment()
    private var detSession: OrtSession? = null
    private var recSession: OrtSession? = null
    private var detInput: String = ""
    private var recInput: String = ""
    /**
     * Line i of the keys file is model class i+1, because class 0 is the CTC blank.
     */
    private var chars: List<String> = emptyList()

    @Synchronized
    private fun ensureLoaded() {
        // The sessions are assigned last, after the input names and chars, so a failure partway
        // through leaves them null and the next call retries the whole load.
        if (detSession != null && recSession != null) return
        val dir = File(context.filesDir, "ocr").apply { mkdirs() }
        val detFile = File(dir, "det.onnx")
        val recFile = File(dir, "rec.onnx")
        copyAsset("ocr/det.onnx", detFile)
        copyAsset("ocr/rec.onnx", recFile)

        val opts = OrtSession.SessionOptions().apply {
            // This uses half the cores but never fewer than 2; for example, 8 cores give 4 threads
            // and 2 cores give 2.
            val threads = (Runtime.getRuntime().availableProcessors() / 2).coerceAtLeast(2)
            setIntraOpNumThreads(threads)
            setOptimizationLevel(OrtSession.SessionOptions.OptLevel.ALL_OPT)
        }
        val d = env.createSession(detFile.absolutePath, opts)
        val r = env.createSession(recFile.absolutePath, opts)
        // Each run call is keyed by the model's first input name.
        detInput = d.inputNames.first()
        recInput = r.inputNames.first()
        chars = context.assets.open("ocr/ppocr_keys_v1.txt")
            .bufferedReader(Charsets.UTF_8).useLines { it.toList() }
        detSession = d
        recSession = r
    }

    @Synchronized
    fun recognize(bitmap: Bitmap): Result {
        ensureLoaded()
        val boxes = detect(bitmap)
        val out = mutableListOf<Line>()
        for (box in boxes) {
            val t = recognizeLine(bitmap, box).trim()
            if (t.isNotBlank()) out.add(Line(t, box.left, box.top, box.width(), box.height()))
        }
        // order lines top-to-bottom (in 10px bands), then left-to-right
        val sorted = out.sortedWith(compareBy({ it.top / 10 }, { it.left }))
        // Bands are top/10 in integer division, so tops of 18 and 22 fall in bands 1 and 2 and
        // sort by band before left.
        return Result(sorted.joinToString("\n") { it.text }, sorted)
    }

    // ---- Detection --------------------------------------------------------

    private fun detect(src: Bitmap): List<Rect> {
        val maxSide = 960
        // The image is only ever shrunk, so that its longer side is at most 960.
        val scale = minOf(1f, maxSide.toFloat() / maxOf(src.width, src.height))
        val w = maxOf(32, (src.width * scale).roundToInt())
        val h = maxOf(32, (src.height * scale).roundToInt())
        // Each side is rounded up to a multiple of 32 and capped at 1248; for example, 3000x2000
        // scales to 960x640, and 500x300 pads to 512x320.
        val dw = minOf(1248, ((w + 31) / 32) * 32)
        val dh = minOf(1248, ((h + 31) / 32) * 32)
        val bmp = Bitmap.createScaledBitmap(src, dw, dh, true)

        val pixels = IntArray(dw * dh)
        bmp.getPixels(pixels, 0, dw, 0, 0, dw, dh)
        // createScaledBitmap can return src itself, so only a distinct copy is recycled.
        if (bmp != src) bmp.recycle()
        // ImageNet normalization, channels in B, G, R order
        val mean = floatArrayOf(0.485f, 0.456f, 0.406f)
        val std = floatArrayOf(0.229f, 0.224f, 0.225f)
        val chw = FloatBuffer.allocate(3 * dw * dh)
        val plane = dw * dh
        for (c in 0..2) for (i in 0 until plane) {
            val px = pixels[i]
            val v = when (c) { 0 -> px and 0xFF; 1 -> (px shr 8) and 0xFF; else -> (px shr 16) and 0xFF }
            chw.put(c * plane + i, (v / 255f - mean[c]) / std[c])
        }
        val tensor = OnnxTensor.createTensor(env, chw, longArrayOf(1, 3, dh.toLong(), dw.toLong()))
        val outVal = tensor.use { t ->
            detSession!!.run(mapOf(detInput to t)).use { res -> res[0].value }
        }
        // The output is read as [1][1][dh][dw] probabilities, and only the first batch and channel
        // are used.
        @Suppress("UNCHECKED_CAST")
        val prob = (outVal as Array<Array<Array<FloatArray>>>)[0][0]

        // connected components on binarized map
        val thr = 0.3f
        val mask = BooleanArray(dw * dh)
        for (y in 0 until dh) for (x in 0 until dw) if (prob[y][x] > thr) mask[y * dw + x] = true
        val visited = BooleanArray(dw * dh)
        val rects = mutableListOf<Rect>()
        // A pixel is marked visited when pushed, so it is pushed at most once and dw*dh slots
        // always suffice.
        val stack = IntArray(dw * dh)
        // These are grid-to-source factors; for example, a 3000-wide source with dw 960 gives sx
        // 3.125.
        val sx = src.width.toFloat() / dw
        val sy = src.height.toFloat() / dh
        for (start in 0 until dw * dh) {
            if (!mask[start] || visited[start]) continue
            var sp = 0; stack[sp++] = start; visited[start] = true
            var minX = Int.MAX_VALUE; var maxX = -1; var minY = Int.MAX_VALUE; var maxY = -1
            var size = 0; var scoreSum = 0f
            while (sp > 0) {
                val idx = stack[--sp]
                val x = idx % dw; val y = idx / dw
                size++; scoreSum += prob[y][x]
                if (x < minX) minX = x; if (x > maxX) maxX = x
                if (y < minY) minY = y; if (y > maxY) maxY = y
                for (dy in -1..1) for (dx in -1..1) {
                    if (dx == 0 && dy == 0) continue
                    val nx = x + dx; val ny = y + dy
                    if (nx < 0 || ny < 0 || nx >= dw || ny >= dh) continue
                    val ni = ny * dw + nx
                    // This is an 8-connected flood fill.
                    if (mask[ni] && !visited[ni]) { visited[ni] = true; stack[sp++] = ni }
                }
            }
            val bw = maxX - minX + 1; val bh = maxY - minY + 1
            // Components are rejected below 12 pixels, or narrower than 8 or shorter than 6 grid
            // cells.
            if (size < 12 || bw < 8 || bh < 6) continue
            // The component's mean probability must reach 0.45.
            if (scoreSum / size < 0.45f) continue
            // expand the box, then map back to source coords
            val pad = maxOf(3, (minOf(bw, bh) * 0.35f).roundToInt())
            // pad is 35% of the shorter side, with a minimum of 3; a 100x20 box gets 7. The +1 on
            // the right and bottom edges makes them exclusive, and the coerceIn ranges keep r > l
            // and b > tp.
            val l = ((minX - pad) * sx).roundToInt().coerceIn(0, src.width - 1)
            val tp = ((minY - pad) * sy).roundToInt().coerceIn(0, src.height - 1)
            val r = ((maxX + pad + 1) * sx).roundToInt().coerceIn(l + 1, src.width)
            val b = ((maxY + pad + 1) * sy).roundToInt().coerceIn(tp + 1, src.height)
            // The size is checked again in source pixels after clamping.
            if (r - l >= 8 && b - tp >= 6) rects.add(Rect(l, tp, r, b))
        }
        return rects
    }

    // ---- Recognition ------------------------------------------------------

    private fun recognizeLine(src: Bitmap, r: Rect): String {
        val targetH = 48
        val w = r.width(); val h = r.height()
        if (w <= 0 || h <= 0) return ""
        // The width keeps the crop's aspect ratio at height 48, clamped to 16..320; for example,
        // 200x40 gives 240, and 1000x40 gives 1200, capped to 320.
        val targetW = ((w.toFloat() / h * targetH).roundToInt()).coerceIn(16, 320)
        val crop = Bitmap.createBitmap(src, r.left, r.top, w, h)
        val resized = Bitmap.createScaledBitmap(crop, targetW, targetH, true)
        // The crop is recycled only when it and the scaled bitmap are both separate bitmaps;
        // createBitmap returns an immutable src itself for a crop that spans all of it.
        if (resized != crop && crop != src) crop.recycle()
        val pixels = IntArray(targetW * targetH)
        resized.getPixels(pixels, 0, targetW, 0, 0, targetW, targetH)
        resized.recycle()
        val plane = targetW * targetH
        val chw = FloatBuffer.allocate(3 * plane)
        for (c in 0..2) for (i in 0 until plane) {
            val px = pixels[i]
            val v = when (c) { 0 -> px and 0xFF; 1 -> (px shr 8) and 0xFF; else -> (px shr 16) and 0xFF }
            // Each byte is mapped from 0..255 to -1..1.
            chw.put(c * plane + i, ((v / 255f) - 0.5f) / 0.5f)
        }
        val tensor = OnnxTensor.createTensor(env, chw, longArrayOf(1, 3, targetH.toLong(), targetW.toLong()))
        val outVal = tensor.use { t ->
            recSession!!.run(mapOf(recInput to t)).use { res -> res[0].value }
        }
        // The output is read as [1][T][C], with one score row per time step.
        @Suppress("UNCHECKED_CAST")
        val steps = (outVal as Array<Array<FloatArray>>)[0]
        // CTC greedy decode: blank = index 0
        val sb = StringBuilder()
        var last = -1
        for (step in steps) {
            var best = 0
            var bestV = step[0]
            for (i in 1 until step.size) if (step[i] > bestV) { bestV = step[i]; best = i }
            // A repeated class is emitted once, and a blank between repeats allows doubled
            // letters: a, a, blank, a decodes to "aa".
            if (best != 0 && best != last) sb.append(charAt(best))
            last = best
        }
        return sb.toString()
    }

    private fun charAt(index: Int): String {
        // Class indices are shifted down by one past the blank. The class after the last key
        // becomes a space, and any other index yields an empty string.
        val i = index - 1
        return when {
            i in chars.indices -> chars[i]
            index == chars.size + 1 -> " "
            else -> ""
        }
    }

    private fun copyAsset(assetPath: String, dest: File) {
        // openFd throws for compressed assets, and expected then becomes -1, so an existing file
        // is kept without a size check.
        val expected = try {
            context.assets.openFd(assetPath).use { it.declaredLength }
        } catch (_: Exception) { -1L }
        if (dest.exists() && (expected < 0 || dest.length() == expected)) return
        // The asset is copied to a .tmp file first, so a partly written copy never carries the
        // final name.
        val tmp = File(dest.absolutePath + ".tmp")
        context.assets.open(assetPath).use { input ->
            tmp.outputStream().use { output -> input.copyTo(output) }
        }
        if (dest.exists()) dest.delete()
        tmp.renameTo(dest)
    }
}
