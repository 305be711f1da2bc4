// Stand-in for the audio recorder library's RecordManager, written from this app's callers; see README.
// It records from android.media.AudioRecord on a background thread and encodes to MP3 with jump3r.
package com.zlw.main.recorderlib

import android.app.Application
import android.media.AudioFormat
import android.media.AudioRecord
import android.media.MediaRecorder
import android.os.Handler
import android.os.Looper
import android.util.Log
import com.zlw.main.recorderlib.recorder.RecordConfig
import de.sciss.jump3r.lowlevel.LameEncoder
import java.io.ByteArrayOutputStream
import java.io.File
import java.util.concurrent.atomic.AtomicBoolean
import kotlin.math.log10
import kotlin.math.sqrt

/**
 * Captures microphone PCM through AudioRecord on a new thread at each start, posting a 0 to 100
 * loudness level per read buffer to the sound size listener on the main thread. Configuration is
 * copied when start runs, and a start while recording is ignored. Stop clears a flag shared with
 * that thread, which then encodes the whole take to MP3 with LameEncoder and posts the saved file
 * to the result listener.
 */
fun interface RecordSoundSizeListener {
    fun onSoundSize(soundSize: Int)
}

fun interface RecordResultListener {
    fun onResult(result: File)
}

class RecordManager private constructor() {
    private val mainHandler = Handler(Looper.getMainLooper())
    @Volatile private var showLog = false
    @Volatile private var config = RecordConfig(RecordConfig.RecordFormat.MP3, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT, 16000)
    @Volatile private var recordDir: String? = null
    @Volatile private var soundSizeListener: RecordSoundSizeListener? = null
    @Volatile private var resultListener: RecordResultListener? = null
    private var recording: AtomicBoolean? = null

    fun init(application: Application, showLog: Boolean) {
        this.showLog = showLog
        if (recordDir == null) recordDir = application.cacheDir.path
    }

    fun changeRecordConfig(recordConfig: RecordConfig) {
        config = recordConfig
    }

    fun changeRecordDir(recordDir: String) {
        this.recordDir = recordDir
    }

    fun setRecordSoundSizeListener(listener: RecordSoundSizeListener) {
        soundSizeListener = listener
    }

    fun setRecordResultListener(listener: RecordResultListener) {
        resultListener = listener
    }

    @Synchronized
    fun start() {
        if (recording != null) return
        val flag = AtomicBoolean(true)
        recording = flag
        val config = config
        Thread { record(config, flag) }.start()
    }

    /** Ends the recording under way, if any; its MP3 file then goes to the result listener. */
    @Synchronized
    fun stop() {
        recording?.set(false)
        recording = null
    }

    private fun record(config: RecordConfig, recording: AtomicBoolean) {
        val size = AudioRecord.getMinBufferSize(config.sampleRate, config.channelConfig, config.encodingConfig)
        val audioRecord = AudioRecord(MediaRecorder.AudioSource.MIC, config.sampleRate, config.channelConfig, config.encodingConfig, size)
        val pcm = ByteArrayOutputStream()
        val buffer = ByteArray(size)
        audioRecord.startRecording()
        log("start")
        while (recording.get()) {
            val read = audioRecord.read(buffer, 0, size)
            if (read <= 0) continue
            pcm.write(buffer, 0, read)
            val level = soundLevel(buffer, read)
            mainHandler.post { soundSizeListener?.onSoundSize(level) }
        }
        audioRecord.stop()
        audioRecord.release()
        val file = File(recordDir, "record_${System.currentTimeMillis()}${config.format.extension}")
        file.writeBytes(encodeMp3(pcm.toByteArray(), config))
        log("saved ${file.path}")
        mainHandler.post { resultListener?.onResult(file) }
    }

    /** 0 for silence up to 100 for full scale, in decibels of the buffer's RMS over 16-bit samples. */
    private fun soundLevel(buffer: ByteArray, length: Int): Int {
        var sum = 0.0
        for (i in 0 until length / 2) {
            val sample = (buffer[2 * i + 1].toInt() shl 8) or (buffer[2 * i].toInt() and 0xff)
            sum += sample.toDouble() * sample
        }
        val rms = sqrt(sum / maxOf(1, length / 2))
        return if (rms < 1) 0 else (20 * log10(rms) * 100 / 90.3).toInt().coerceIn(0, 100)
    }

    private fun encodeMp3(pcm: ByteArray, config: RecordConfig): ByteArray {
        val channels = Integer.bitCount(config.channelConfig)
        val encoder = LameEncoder(
            javax.sound.sampled.AudioFormat(config.sampleRate.toFloat(), 16, channels, true, false),
            32, if (channels == 1) LameEncoder.CHANNEL_MODE_MONO else LameEncoder.CHANNEL_MODE_STEREO,
            LameEncoder.QUALITY_MIDDLE, false
        )
        val mp3 = ByteArrayOutputStream()
        val out = ByteArray(encoder.getMP3BufferSize())
        var offset = 0
        while (offset < pcm.size) {
            val length = minOf(encoder.getPCMBufferSize(), pcm.size - offset)
            mp3.write(out, 0, encoder.encodeBuffer(pcm, offset, length, out))
            offset += length
        }
        mp3.write(out, 0, encoder.encodeFinish(out))
        encoder.close()
        return mp3.toByteArray()
    }

    private fun log(message: String) {
        if (showLog) Log.d("RecordManager", message)
    }

    companion object {
        private val instance = RecordManager()

        @JvmStatic
        fun getInstance() = instance
    }
}
