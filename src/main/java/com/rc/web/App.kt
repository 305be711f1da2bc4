package com.rc.web

import android.app.Application
import android.os.Process

import com.zlw.main.recorderlib.RecordManager
import com.zlw.main.recorderlib.recorder.RecordConfig

class App : Application() {

    override fun onCreate() {
        super.onCreate()
        Thread {
            Process.setThreadPriority(Process.THREAD_PRIORITY_BACKGROUND)
            RecordManager.getInstance().init(this, false)
            val recordDir = cacheDir
            RecordManager.getInstance().changeRecordConfig(RecordConfig(RecordConfig.RecordFormat.MP3, 16,2,16000)).run {
                RecordManager.getInstance().changeRecordDir(recordDir.path)
            }
        }.start()
    }
}
