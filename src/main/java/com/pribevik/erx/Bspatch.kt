/*
 * Applies a bsdiff-format patch to an old file and streams the rebuilt bytes into a new file. It
 * reads the 32-byte header to find three bzip2-compressed sections and wraps each one in a
 * SliceInputStream over the same RandomAccessFile. It then repeatedly reads 24-byte control
 * triples. Each triple adds diff bytes to old bytes, copies extra bytes, and then moves the
 * old-file offset. Work is done in fixed-size chunks, so memory use stays bounded whatever the
 * file sizes.
 */
package com.pribevik.erx

import java.io.File
import java.io.IOException
import java.io.InputStream
import java.io.RandomAccessFile
import kotlin.math.min
import org.apache.commons.compress.compressors.bzip2.BZip2CompressorInputStream

/**
 * 纯 Java/Kotlin 的 bsdiff 补丁应用。
 *
 * 补丁格式：32 字节头（8字节魔数"BSDIFF40" + 三个 8 字节小端整数），
 * 随后是三段各自独立的 bzip2 流（控制块 / 差量块 / 额外块）。
 */
object Bspatch {
    /**
     * Compared as ASCII against the first 8 header bytes.
     */
    private const val MAGIC = "BSDIFF40"
    /**
     * Chunk size for the diff and extra copy loops; each apply call allocates two arrays of this
     * size.
     */
    private const val BUFFER = 256 * 1024

    @Throws(IOException::class)
    fun apply(oldFile: File, patchFile: File, newFile: File) {
        RandomAccessFile(patchFile, "r").use { patchRaf ->
            val header = ByteArray(32)
            patchRaf.readFully(header)
            if (String(header, 0, 8, Charsets.US_ASCII) != MAGIC) {
                throw IOException("补丁格式不正确")
            }
            val ctrlLen = readLong(header, 8)
            val diffLen = readLong(header, 16)
            val newLen = readLong(header, 24)
            // A length with its sign bit set reads as negative and is rejected here.
            if (ctrlLen < 0 || diffLen < 0 || newLen < 0) throw IOException("补丁头部损坏")

            val ctrlStart = 32L
            val diffStart = ctrlStart + ctrlLen
            val extraStart = diffStart + diffLen
            val patchLen = patchRaf.length()
            // Example: ctrlLen 100 and diffLen 200 give diffStart 132 and extraStart 332, and the
            // extra section runs from there to the end of the patch file.
            if (extraStart > patchLen) throw IOException("补丁数据不完整")

            val oldLen = oldFile.length()

            RandomAccessFile(oldFile, "r").use { oldRaf ->
                RandomAccessFile(newFile, "rw").use { newRaf ->
                    newRaf.setLength(0)

                    // The true argument lets the decompressor continue across concatenated bzip2
                    // streams inside the slice.
                    BZip2CompressorInputStream(SliceInputStream(patchRaf, ctrlStart, ctrlLen), true).use { ctrl ->
                        BZip2CompressorInputStream(SliceInputStream(patchRaf, diffStart, diffLen), true).use { diff ->
                            BZip2CompressorInputStream(SliceInputStream(patchRaf, extraStart, patchLen - extraStart), true).use { extra ->
                                var newPos = 0L
                                var oldPos = 0L
                                val ctrlBuf = ByteArray(24)
                                val diffBuf = ByteArray(BUFFER)
                                val oldBuf = ByteArray(BUFFER)

                                while (newPos < newLen) {
                                    readFully(ctrl, ctrlBuf, 24)
                                    val ctrl1 = readLong(ctrlBuf, 0)
                                    val ctrl2 = readLong(ctrlBuf, 8)
                                    val ctrl3 = readLong(ctrlBuf, 16)
                                    // ctrl3 is not checked because it may be negative, which moves
                                    // the old-file offset backwards.
                                    if (ctrl1 < 0 || ctrl2 < 0) throw IOException("补丁控制块损坏")

                                    var remaining = ctrl1
                                    while (remaining > 0) {
                                        val len = min(remaining, BUFFER.toLong()).toInt()
                                        readFully(diff, diffBuf, len)
                                        // Old bytes past the end of the old file count as zero.
                                        // Example: oldLen 1000, oldPos 900 and len 256 give avail
                                        // 100, so the last 156 bytes are diff bytes alone.
                                        val avail = if (oldPos < oldLen) min(len.toLong(), oldLen - oldPos).toInt() else 0
                                        if (avail > 0) {
                                            oldRaf.seek(oldPos)
                                            oldRaf.readFully(oldBuf, 0, avail)
                                        }
                                        for (i in 0 until len) {
                                            val oldByte = if (i < avail) oldBuf[i].toInt() and 0xff else 0
                                            // Byte-wise addition modulo 256, for example old 0xF0
                                            // plus diff 0x20 gives 0x10.
                                            diffBuf[i] = ((oldByte + (diffBuf[i].toInt() and 0xff)) and 0xff).toByte()
                                        }
                                        newRaf.write(diffBuf, 0, len)
                                        newPos += len
                                        oldPos += len
                                        remaining -= len
                                    }

                                    remaining = ctrl2
                                    while (remaining > 0) {
                                        val len = min(remaining, BUFFER.toLong()).toInt()
                                        readFully(extra, diffBuf, len)
                                        newRaf.write(diffBuf, 0, len)
                                        newPos += len
                                        remaining -= len
                                    }

                                    // Only the old offset moves here; nothing is written for this
                                    // step.
                                    oldPos += ctrl3
                                }
                            }
                        }
                    }
                }
            }
        }
    }

    @Throws(IOException::class)
    private fun readFully(input: InputStream, buf: ByteArray, len: Int) {
        // Loops because InputStream.read may return fewer bytes than requested; end of stream
        // before len bytes throws instead of returning a short buffer.
        var read = 0
        while (read < len) {
            val n = input.read(buf, read, len - read)
            if (n < 0) throw IOException("补丁数据不完整")
            read += n
        }
    }

    /**
     * Decodes bsdiff's 8-byte sign-magnitude little-endian integer: buf[off] is least significant
     * and the top bit of byte 7 is the sign. For example, 01 02 00 00 00 00 00 00 gives 513 and
     * 05 00 00 00 00 00 00 80 gives -5.
     */
    private fun readLong(buf: ByteArray, off: Int): Long {
        var y = buf[off + 7].toLong() and 0x7F
        for (i in 6 downTo 0) {
            y = (y shl 8) or (buf[off + i].toLong() and 0xFF)
        }
        return if (buf[off + 7].toInt() and 0x80 != 0) -y else y
    }

    /** 把 RandomAccessFile 里的某一段映射成一个 InputStream，避免大文件全部读进内存 */
    private class SliceInputStream(
        private val raf: RandomAccessFile,
        start: Long,
        private val length: Long
    ) : InputStream() {
        /**
         * Absolute offset in raf for this slice's next read.
         */
        private var pos = start
        private val end = start + length

        override fun read(): Int {
            if (pos >= end) return -1
            // Seeks before every read because the three decompressors share one RandomAccessFile
            // and each one moves its file pointer.
            raf.seek(pos)
            val b = raf.read()
            if (b >= 0) pos++
            return b
        }

        override fun read(b: ByteArray, off: Int, len: Int): Int {
            if (pos >= end) return -1
            // Clamped so that a read never crosses into the next section of the patch.
            val max = min(len.toLong(), end - pos).toInt()
            raf.seek(pos)
            val n = raf.read(b, off, max)
            if (n > 0) pos += n
            return n
        }

        override fun available(): Int {
            val left = end - pos
            // Clamped to the Int range, because a slice can be longer than Int.MAX_VALUE bytes.
            return left.coerceIn(0, Int.MAX_VALUE.toLong()).toInt()
        }
    }
}
