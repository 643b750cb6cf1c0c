/*
 * Checks that Bspatch rebuilds a file byte for byte from a patch made by the bsdiff command, which
 * must be on the PATH. A non-zero exit stops the test before Bspatch runs.
 */
package com.pribevik.erx

import java.io.File
import java.nio.file.Files
import kotlin.random.Random
import org.junit.Assert.assertArrayEquals
import org.junit.Test

class BspatchTest {

    @Test
    fun appliesARealBsdiffPatchWithBackwardSeeks() {
        val dir = Files.createTempDirectory("bspatch").toFile()
        // The seeded Random gives the same 200,000 bytes on every run, which makes ten blocks of
        // 20,000.
        val old = Random(7).nextBytes(200_000)
        // Blocks of the old file in reverse order, one byte changed in each: the patch seeks back.
        val new = (0 until 10).reversed().flatMap { b ->
            old.copyOfRange(b * 20_000, (b + 1) * 20_000).also { it[100] = (it[100] + 1).toByte() }.toList()
        }.toByteArray()
        val oldFile = File(dir, "old").apply { writeBytes(old) }
        val newFile = File(dir, "new").apply { writeBytes(new) }
        val patch = File(dir, "patch")
        val rc = ProcessBuilder("bsdiff", oldFile.path, newFile.path, patch.path).inheritIO().start().waitFor()
        check(rc == 0) { "bsdiff failed" }
        val out = File(dir, "out")
        Bspatch.apply(oldFile, patch, out)
        assertArrayEquals(new, out.readBytes())
    }
}
