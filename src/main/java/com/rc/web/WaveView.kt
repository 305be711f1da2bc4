/*
 * Draws a round indicator made of an optional background circle, a filled wave clipped by the
 * lower half of the view's oval, and a stroked ring that shows progress. startAnimation loops dx
 * over one wave period so the wave appears to scroll. startProgress fills the ring from 0 to
 * mProgressMax in mProgressMax seconds. setProgressMax must be called before startProgress,
 * because the max sets both the ring's range and the animation's length.
 */
package com.rc.web

import android.animation.ValueAnimator
import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Path
import android.graphics.RectF
import android.util.AttributeSet
import android.view.View
import android.view.animation.LinearInterpolator
import androidx.core.content.ContextCompat

class WaveView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : View(context, attrs, defStyleAttr) {

    private var mWidth: Int = 0
    private var mHeight: Int = 0
    private var mPaint: Paint? = Paint()
    private var mBehindPaint: Paint? = null

    //    控制正弦函数的周期
    private var mWaveDx: Int = 0
    //    控制振幅
    private var mWaveHeight: Int = 0
    //    振幅占满幅的比例 0..1
    private var mLevel: Float = 1f

    /**
     * Horizontal shift of the wave in pixels, from 0 up to mWaveDx, set by startAnimation.
     */
    private var dx: Int = 0

    //   进度条最大进度
    private var mProgressMax :Int = 0
    private var mProgress : Int = 0
    private var mProgressAnimator: ValueAnimator? = null

    private var mProgPaint: Paint? = null
    private var strokeWidth: Float = 0f

    init {
        mPaint?.let {
            it.isAntiAlias = true
            it.isDither = true
            it.color = ContextCompat.getColor(context, R.color.record)
            it.style = Paint.Style.FILL
        }
        // One full wave period is 80dp, so at density 2 it spans 160 px.
        mWaveDx = (80 * resources.displayMetrics.density).toInt()

        mProgPaint = Paint()
        mProgPaint?.let {
            it.style = Paint.Style.STROKE
            it.strokeCap = Paint.Cap.ROUND
            it.isAntiAlias = true
            it.isDither = true
        }
         strokeWidth = (2 * resources.displayMetrics.density)
        mProgPaint?.let {
            it.strokeWidth = strokeWidth
            it.color = Color.RED
        }
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec)
        mWidth = measuredWidth
        mHeight = measuredHeight
        // The amplitude is 16dp and is set again on every measure; mLevel scales it when drawn.
        mWaveHeight = (16 * resources.displayMetrics.density).toInt()
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        // The background circle is drawn only after setWaveColor has created mBehindPaint.
        mBehindPaint?.let { canvas.drawCircle(mWidth / 2f, mHeight / 2f, minOf(mWidth, mHeight) / 2f, it) }
        drawWave(canvas)
        mProgPaint?.let {
            // The arc starts at 275 degrees and sweeps in proportion to progress, so progress 5 of
            // max 10 sweeps 180 degrees; the rect is inset by the stroke width.
            canvas.drawArc(
                RectF(strokeWidth, strokeWidth, mWidth - strokeWidth, mHeight - strokeWidth),
                275f,
                mProgress * 360f / mProgressMax,
                false,
                it
            )
        }
    }

    private fun drawWave(canvas: Canvas) {
        val mPath = Path()

        // The wave starts one period left of the view, moved right by dx, at the vertical center.
        mPath.moveTo((-mWaveDx + dx).toFloat(), (mHeight/2).toFloat())
        var i = -mWaveDx
        // Each pass adds one period: a crest and then a trough, each half a period wide. With
        // width 320 and period 160, i takes -160, 0, 160 and 320, giving 4 periods, so the wave
        // still reaches the right edge after a shift.
        while (i < width + mWaveDx) {
            mPath.rQuadTo((mWaveDx / 4).toFloat(), -mWaveHeight * mLevel, (mWaveDx / 2).toFloat(), 0f)
            mPath.rQuadTo((mWaveDx / 4).toFloat(), mWaveHeight * mLevel, (mWaveDx / 2).toFloat(), 0f)
            i += mWaveDx
        }
        //        绘制下半圆弧
        mPath.addArc(
            RectF(0f, 0f, mWidth.toFloat(), mHeight.toFloat()),
            0f,
            180f
        )
//        封闭path
        mPath.close()
        // addArc adds the lower half of the oval as its own contour, and both contours are filled
        // with one paint.
        mPaint?.let {  canvas.drawPath(mPath, it) }

    }

    fun setProgress(progress: Int) {
        this.mProgress = progress
        invalidate()
    }

    fun getProgressMax() = mProgressMax

    fun reset(){
        mProgressMax = 0
        mProgress = 0
        invalidate()
    }

    fun setProgressMax(max :Int){
        this.mProgressMax = max
    }

    fun setWaveColor(behindColor: Int, frontColor: Int) {
        // The background paint copies the front paint's settings before the front color is
        // changed.
        mBehindPaint = Paint(mPaint).apply { color = behindColor }
        mPaint?.color = frontColor
        invalidate()
    }

    fun setLevel(level: Float) {
        mLevel = level
        invalidate()
    }

    /**
     * width in dp
     */
    fun setBorder(width: Int, color: Int) {
        // The width is given in dp and converted to pixels.
        strokeWidth = width * resources.displayMetrics.density
        mProgPaint?.let {
            it.strokeWidth = strokeWidth
            it.color = color
        }
        invalidate()
    }

    /**
     * Fills the ring from 0 to the max over as many seconds.
     */
    fun startProgress() {
        // Any earlier run is cancelled, so only one progress animation drives setProgress.
        mProgressAnimator?.cancel()
        mProgressAnimator = ValueAnimator.ofInt(0, mProgressMax).apply {
            // The duration is one second per unit, so a max of 30 runs for 30000 ms.
            duration = mProgressMax * 1000L
            interpolator = LinearInterpolator()
            addUpdateListener { setProgress(it.animatedValue as Int) }
            start()
        }
    }

    fun cancel() {
        mProgressAnimator?.cancel()
        mProgressAnimator = null
        reset()
        // Besides clearing progress, the view is hidden and disabled.
        visibility = GONE
        isEnabled = false
    }

    fun startAnimation(): ValueAnimator {
        // The wave repeats every mWaveDx pixels, so the jump from mWaveDx back to 0 on each repeat
        // does not show. No reference to the animator is kept, so the caller must cancel it.
        val animator = ValueAnimator.ofInt(0, mWaveDx)
        animator.setDuration(2000)
        animator.setRepeatCount(ValueAnimator.INFINITE)
        animator.setInterpolator(LinearInterpolator())
        animator.addUpdateListener { animation ->
            dx = animation.animatedValue as Int
            invalidate()
        }
        animator.start()
        return animator
    }
}
