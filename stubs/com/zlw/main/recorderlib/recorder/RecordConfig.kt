// Stand-in for the audio recorder library's RecordConfig, written from this app's callers; see README.
package com.zlw.main.recorderlib.recorder

/** What to record: the output format, AudioFormat's channel and encoding constants, and the sample rate in Hz. */
class RecordConfig(
    val format: RecordFormat,
    val channelConfig: Int,
    val encodingConfig: Int,
    val sampleRate: Int
) {
    enum class RecordFormat(val extension: String) { MP3(".mp3") }
}
