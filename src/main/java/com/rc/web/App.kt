/*
 * Sets up the shared RecordManager once per process on a background-priority thread: MP3 output
 * from mono 16-bit PCM at 16000 Hz. Recordings are written under the app cache directory.
 */
package com.rc.web

import android.app.Application
import android.media.AudioFormat
import android.os.Process

import com.zlw.main.recorderlib.RecordManager
import com.zlw.main.recorderlib.recorder.RecordConfig

class App : Application() {

    override fun onCreate() {
        super.onCreate()
        Thread {
            Process.setThreadPriority(Process.THREAD_PRIORITY_BACKGROUND)
            RecordManager.getInstance().init(this, false)
            RecordManager.getInstance().changeRecordConfig(RecordConfig(RecordConfig.RecordFormat.MP3, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT, 16000))
            RecordManager.getInstance().changeRecordDir(cacheDir.path)
        }.start()
    }
}
