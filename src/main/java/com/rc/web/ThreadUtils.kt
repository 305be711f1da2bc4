/*
 * Runs a task's blocking work on a shared cached thread pool, then posts its result through a
 * main-looper handler, so onSuccess always runs on the main thread and only after doInBackground
 * returns.
 */
package com.rc.web

import android.os.Handler
import android.os.Looper
import java.util.concurrent.Executors

object ThreadUtils {
    private val ioPool = Executors.newCachedThreadPool()
    private val mainHandler = Handler(Looper.getMainLooper())

    /** Runs the task's doInBackground on an I/O thread and hands its result to onSuccess on the main thread. */
    fun <T> executeByIo(task: SimpleTask<T>) {
        ioPool.execute {
            // If this throws, nothing is posted and onSuccess is never called.
            val result = task.doInBackground()
            mainHandler.post { task.onSuccess(result) }
        }
    }

    abstract class SimpleTask<T> {
        abstract fun doInBackground(): T

        abstract fun onSuccess(result: T?)
    }
}
