// Stand-in for VerticalSeekBar (com.lukelorusso.verticalseekbar, not served by any registry): a
// vertical bar filled from the bottom to progress out of maxValue (layout attribute app:maxValue).
// The app only shows levels on it, so it takes no touch input.
package com.lukelorusso.verticalseekbar

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.util.AttributeSet
import android.view.View
import com.zenlavex.offline.R

class VerticalSeekBar @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : View(context, attrs) {
    private val trackPaint = Paint().apply { color = Color.DKGRAY }
    private val fillPaint = Paint().apply { color = Color.WHITE }

    var maxValue: Int = 100
        set(value) {
            field = value
            invalidate()
        }

    var progress: Int = 0
        set(value) {
            field = value
            invalidate()
        }

    init {
        val a = context.obtainStyledAttributes(attrs, R.styleable.VerticalSeekBar)
        maxValue = a.getInt(R.styleable.VerticalSeekBar_maxValue, maxValue)
        a.recycle()
    }

    override fun onDraw(canvas: Canvas) {
        val w = width.toFloat()
        val h = height.toFloat()
        canvas.drawRect(0f, 0f, w, h, trackPaint)
        if (maxValue > 0) canvas.drawRect(0f, h - h * progress.coerceIn(0, maxValue) / maxValue, w, h, fillPaint)
    }
}
