/*
 * Prepares a Robolectric run of MainActivity and then drives it by hand. launch sets up the
 * shadows before the activity is built. pass advances the main looper in 10 ms steps, sleeping the
 * same real time so the recorder's background thread keeps pace. Mic feeds scripted PCM to
 * AudioRecord, tone builds that PCM, and Drawing keeps what a view last drew.
 */
package com.rc.web

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Path
import android.graphics.RectF
import android.os.Looper
import android.view.View
import kotlinx.android.synthetic.main.activity_main.*
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAudioRecord
import org.robolectric.shadows.ShadowChoreographer
import org.robolectric.shadows.ShadowMediaPlayer
import java.time.Duration
import kotlin.math.PI
import kotlin.math.sin

// The host's part in a run, for the tests and the launcher: Android starts the app, the page asks
// for a recording, the microphone gives sound and time passes.

fun launch(mic: Mic = Mic()): MainActivity {
    // Every media source reports a 300 ms duration and no preparation delay, so sounds play out
    // without real files.
    ShadowMediaPlayer.setMediaInfoProvider { ShadowMediaPlayer.MediaInfo(300, 0) }
    ShadowAudioRecord.setSource(mic)
    ShadowChoreographer.setPaused(true)
    return Robolectric.buildActivity(MainActivity::class.java).setup().get()
}

fun MainActivity.finishPageLoad(url: String) = shadowOf(webView).webViewClient.onPageFinished(webView, url)

/** Runs the main looper in step with the clock for up to ms milliseconds, or until the condition holds. */
fun pass(ms: Long, until: () -> Boolean = { false }) {
    // Runs ms / 10 whole steps: pass(25) advances 20 ms. The condition is checked before each
    // step, so one already true returns at once.
    for (i in 0 until ms / 10) {
        if (until()) return
        // Real sleep matters because Mic paces reads by wall-clock time on the recording thread,
        // while looper time only moves through idleFor.
        Thread.sleep(10)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10))
    }
}

/** A 16 kHz mono 16-bit microphone: it gives pcm once, then silence, at the pace of the clock. */
class Mic(private val pcm: ByteArray = ByteArray(0)) : ShadowAudioRecord.AudioRecordSource {
    private var position = 0

    override fun readInByteArray(buffer: ByteArray, offset: Int, size: Int, blocking: Boolean): Int {
        // 16 kHz of 2-byte samples is 32 bytes per ms, so an 8000-byte read takes 250 ms.
        Thread.sleep(size / 32L)
        // Always fills and reports the whole request, giving zeros once pcm runs out.
        for (i in offset until offset + size) buffer[i] = if (position < pcm.size) pcm[position++] else 0
        return size
    }
}

/** A 440 Hz tone at half scale, 16 kHz mono 16-bit little-endian. */
fun tone(ms: Int) = ByteArray(ms * 32).also {
    for (i in 0 until ms * 16) {
        // 16384 is half of the 16-bit peak of 32768, and i / 16000 is the sample's time in
        // seconds.
        val sample = (16384 * sin(2 * PI * 440 * i / 16000)).toInt()
        // The low byte goes first, then the high byte: little-endian.
        it[2 * i] = sample.toByte()
        it[2 * i + 1] = (sample shr 8).toByte()
    }
}

/** Draws the view, keeping the progress ring's sweep and the top of the wave's path. */
class Drawing(view: View) : Canvas(Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)) {
    var sweep = 0f
    var waveTop = 0f

    init {
        // Drawing happens in init, so the fields hold the last arc and last path drawn; earlier
        // ones are overwritten.
        view.draw(this)
    }

    override fun drawArc(oval: RectF, startAngle: Float, sweepAngle: Float, useCenter: Boolean, paint: Paint) {
        sweep = sweepAngle
    }

    override fun drawPath(path: Path, paint: Paint) {
        // A smaller top is higher on screen, so a rising wave lowers this value.
        waveTop = RectF().also { path.computeBounds(it, true) }.top
    }
}
