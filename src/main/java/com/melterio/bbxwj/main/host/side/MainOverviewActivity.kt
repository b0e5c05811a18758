package com.melterio.bbxwj.main.host.side

import android.app.Activity
import android.content.Intent
import android.graphics.Color
import android.widget.ImageView
import com.blankj.utilcode.util.ColorUtils
import com.melterio.bbxwj.R
import com.github.mikephil.charting.charts.LineChart
import com.github.mikephil.charting.components.XAxis
import com.github.mikephil.charting.data.Entry
import com.github.mikephil.charting.data.LineData
import com.github.mikephil.charting.data.LineDataSet
import com.github.mikephil.charting.formatter.IndexAxisValueFormatter
import com.module.lemlin.base.BaseAbstractActivity

class MainOverviewActivity : BaseAbstractActivity() {

    companion object {
        fun open(activity: Activity) {
            val intent = Intent(activity, MainOverviewActivity::class.java)
            activity.startActivity(intent)
        }
    }

    override fun getLayoutResId(): Int = R.layout.activity_main_overview

    override fun stateBar(): BaseAbstractActivity.StatusBar {
        return BaseAbstractActivity.StatusBar(isLightMode = false, view = findViewById(R.id.flOverviewBar))
    }

    override fun initView() {

        // 关闭
        findViewById<ImageView>(R.id.ivOverviewBack).setOnClickListener { finish() }

        val xAxis = findViewById<LineChart>(R.id.lineChart).xAxis
        xAxis.position = XAxis.XAxisPosition.BOTTOM

        findViewById<LineChart>(R.id.lineChart).apply {
            setBackgroundColor(Color.WHITE)
            setDrawBorders(false)
            setDrawGridBackground(false)
        }

        findViewById<LineChart>(R.id.lineChart).apply {
            xAxis.setDrawGridLines(false)
            axisRight.setDrawGridLines(false)
            // The right axis is hidden, so only the left axis labels the values.
            axisRight.isEnabled = false
            description.isEnabled = false
            legend.isEnabled = false
            // Every x label reads the same fixed text, whatever the x value is.
            xAxis.valueFormatter = object : IndexAxisValueFormatter() {
                override fun getFormattedValue(value: Float): String {
                    return "01-18"
                }
            }
        }


        // Seven points at x = 5 to 35, step 5, with fixed y values between 0 and 15.
        val entries1 = mutableListOf(
            Entry(5f, 0f),
            Entry(10f, 3f),
            Entry(15f, 10f),
            Entry(20f, 6f),
            Entry(25f, 15f),
            Entry(30f, 12f),
            Entry(35f, 8f),

            )

        // The label stays empty because the legend is disabled.
        val vector = LineDataSet(entries1, "").apply {
            lineWidth = 2f
            color = ColorUtils.getColor(R.color.colorMain)
            setCircleColor(ColorUtils.getColor(R.color.colorMain))
            // Points draw as solid dots in the line colour, with no value text beside them.
            setDrawCircleHole(false)
            setDrawValues(false)
        }

        findViewById<LineChart>(R.id.lineChart).data = LineData(vector)


    }
}
