/*
 * Keeps at most one wave animator alive: start cancels any earlier one before asking WaveView for
 * a new one, so repeated starts never leave two running.
 */
package com.rc.web.view

import android.animation.ValueAnimator
import com.rc.web.WaveView

class WaveHelper(private val waveView: WaveView) {
    private var animator: ValueAnimator? = null

    fun start() {
        cancel()
        animator = waveView.startAnimation()
    }

    fun cancel() {
        animator?.cancel()
        animator = null
    }

    /** level 0..1: the wave's height as a share of its full height. */
    fun setLevel(level: Float) {
        waveView.setLevel(level)
    }
}
