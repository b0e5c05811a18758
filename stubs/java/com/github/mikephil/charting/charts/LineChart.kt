// Plain stand-in for MPAndroidChart's com.github.mikephil.charting.charts.LineChart (MPAndroidChart,
// a chart renderer, is served only by jitpack): a view that holds the chart's settings and data and
// draws each data set as a plain polyline with its points; no axes, labels or animation.
package com.github.mikephil.charting.charts

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.util.AttributeSet
import android.view.View
import com.github.mikephil.charting.components.Description
import com.github.mikephil.charting.components.Legend
import com.github.mikephil.charting.components.XAxis
import com.github.mikephil.charting.components.YAxis
import com.github.mikephil.charting.data.LineData

/**
 * Draws each data set only as straight segments and dot markers scaled to fill the view; unlike
 * MPAndroidChart's LineChart, it draws no axes, grid, borders, legend, description or value
 * labels, and the settings for these change nothing.
 */
class LineChart @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : View(context, attrs) {
    val xAxis = XAxis()
    val axisRight = YAxis()
    val description = Description()
    val legend = Legend()
    private var drawBorders = false
    private var drawGridBackground = false
    private val paint = Paint(Paint.ANTI_ALIAS_FLAG)

    var data: LineData? = null
        set(value) {
            field = value
            invalidate()
        }

    fun setDrawBorders(enabled: Boolean) {
        drawBorders = enabled
    }

    fun setDrawGridBackground(enabled: Boolean) {
        drawGridBackground = enabled
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        val sets = data?.dataSets ?: return
        val points = sets.flatMap { it.entries }
        if (points.isEmpty() || width == 0 || height == 0) return
        val minX = points.minOf { it.x }
        val maxX = points.maxOf { it.x }
        val minY = points.minOf { it.y }
        val maxY = points.maxOf { it.y }
        val pad = 16f
        fun px(x: Float) = pad + (x - minX) / (maxX - minX).coerceAtLeast(1e-6f) * (width - 2 * pad)
        fun py(y: Float) = height - pad - (y - minY) / (maxY - minY).coerceAtLeast(1e-6f) * (height - 2 * pad)
        for (set in sets) {
            paint.color = set.color
            paint.strokeWidth = set.lineWidth * resources.displayMetrics.density
            set.entries.zipWithNext { a, b -> canvas.drawLine(px(a.x), py(a.y), px(b.x), py(b.y), paint) }
            paint.color = set.circleColor
            set.entries.forEach { canvas.drawCircle(px(it.x), py(it.y), 3 * resources.displayMetrics.density, paint) }
        }
    }
}
