/*
 * Reads a WAV from disk, feeds its data chunk through Mic, and drives the looper for up to ten
 * minutes (600000 ms in 10 ms steps). It stops as soon as the page has been sent JavaScript or a
 * toast has appeared, then prints what the page got and every MP3 left in the cache.
 */
package com.rc.web

import kotlinx.android.synthetic.main.activity_main.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog
import org.robolectric.shadows.ShadowToast
import java.io.File
import java.nio.ByteBuffer
import java.nio.ByteOrder

/**
 * The app's start, as README says: Robolectric launches MainActivity, a page load finishes with the
 * URL given as -Durl, the microphone gives the PCM of the 16 kHz mono 16-bit WAV file given as -Dwav,
 * and the looper runs until the page gets the result. Not one of the tests: run it with -Dtest=Start.
 */
@RunWith(RobolectricTestRunner::class)
class Start {
    @Test
    fun start() {
        // Sends log output, including the permission and recorder logs, to standard output.
        ShadowLog.stream = System.out
        val activity = launch(Mic(pcm(File(System.getProperty("wav")).readBytes())))
        activity.finishPageLoad(System.getProperty("url"))
        val web = shadowOf(activity.webView)
        pass(600_000) { web.lastEvaluatedJavascript != null || ShadowToast.getLatestToast() != null }
        // Any quoted string of 60 or more characters keeps its first 40 and ends in "...", so a
        // long base64 MP3 prints as one short line.
        println("page got: " + (web.lastEvaluatedJavascript?.replace(Regex("(\"[^\"]{40})[^\"]{20,}"), "$1...")
            ?: "no JavaScript; toast: " + ShadowToast.getTextOfLatestToast()))
        activity.cacheDir.listFiles()!!.filter { it.name.endsWith(".mp3") }
            .forEach { println("recording: ${it.path}, ${it.length()} bytes") }
    }

    /** The data chunk of a WAV file. */
    private fun pcm(wav: ByteArray): ByteArray {
        val chunks = ByteBuffer.wrap(wav).order(ByteOrder.LITTLE_ENDIAN)
        // 12 skips the RIFF id, the RIFF size and the WAVE id.
        var at = 12
        // Each chunk is a 4-byte id and a 4-byte little-endian size, with its body padded to even
        // length. A 16-byte fmt chunk at 12 moves on to 36, and a 17-byte body would count as 18.
        // Without a data chunk, the loop reads past the end and throws.
        while (String(wav, at, 4) != "data") at += 8 + chunks.getInt(at + 4).let { it + it % 2 }
        // The body starts 8 bytes after the data id and is as long as its declared size.
        return wav.copyOfRange(at + 8, at + 8 + chunks.getInt(at + 4))
    }
}
