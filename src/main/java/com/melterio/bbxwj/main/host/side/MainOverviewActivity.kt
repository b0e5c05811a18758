/*
 * Shows the user's statistics as a line chart with one point per day, plotting each day's view
 * count. initView styles the chart once, initData requests the statistics, and the observer shows
 * a toast on failure. On success, the observer passes the list of days to fillChart, which builds
 * the data set and the date labels.
 */
package com.melterio.bbxwj.main.host.side

import android.app.Activity
import android.content.Intent
import android.graphics.Color
import android.widget.ImageView
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProvider
import com.blankj.utilcode.util.ColorUtils
import com.melterio.bbxwj.R
import com.melterio.bbxwj.entity.UserStat
import com.melterio.bbxwj.mode.vm.UserViewModel
import com.github.mikephil.charting.charts.LineChart
import com.github.mikephil.charting.components.XAxis
import com.github.mikephil.charting.data.Entry
import com.github.mikephil.charting.data.LineData
import com.github.mikephil.charting.data.LineDataSet
import com.github.mikephil.charting.formatter.IndexAxisValueFormatter
import com.module.lemlin.base.BaseAbstractActivity
import com.module.lemlin.base.BaseApplication
import com.module.lemlin.mode.ViewModeActivity
import com.module.lemlin.rxhttp.Status
import com.module.lemlin.rxhttp.getCode
import com.module.lemlin.rxhttp.getMsg

class MainOverviewActivity : ViewModeActivity<UserViewModel>() {

    companion object {
        fun open(activity: Activity) {
            val intent = Intent(activity, MainOverviewActivity::class.java)
            activity.startActivity(intent)
        }
    }

    override fun viewModel(): UserViewModel {
        return ViewModelProvider(this, ViewModelProvider.AndroidViewModelFactory(BaseApplication.INSTANCE))
            .get(UserViewModel::class.java)
    }

    override fun getLayoutResId(): Int = R.layout.activity_main_overview

    override fun stateBar(): BaseAbstractActivity.StatusBar {
        return BaseAbstractActivity.StatusBar(isLightMode = false, view = findViewById(R.id.flOverviewBar))
    }

    override fun initView() {

        // 关闭
        findViewById<ImageView>(R.id.ivOverviewBack).setOnClickListener { finish() }

        // The x-axis labels are drawn below the chart.
        val xAxis = findViewById<LineChart>(R.id.lineChart).xAxis
        xAxis.position = XAxis.XAxisPosition.BOTTOM

        findViewById<LineChart>(R.id.lineChart).apply {
            setBackgroundColor(Color.WHITE)
            setDrawBorders(false)
            setDrawGridBackground(false)
        }

        // Inside apply, xAxis refers to the chart's own axis. Only the left y-axis stays visible,
        // and no gridlines are drawn.
        findViewById<LineChart>(R.id.lineChart).apply {
            xAxis.setDrawGridLines(false)
            axisRight.setDrawGridLines(false)
            axisRight.isEnabled = false
            description.isEnabled = false
            legend.isEnabled = false
        }
    }

    override fun initData() {
        viewModel.userStat()
    }

    override fun initViewMode() {
        viewModel.userStatLiveData.observe(this, Observer {
            if (it.status == Status.FAILURE) {
                toast(it.throwable?.getCode(), it.throwable?.getMsg())
            }
            if (it.status == Status.SUCCESS) {
                // If the response has no data list, the chart keeps whatever it showed before.
                it.httpData?.data?.let { days -> fillChart(days) }
            }
        })
    }

    /**
     * One point per day, x = the day's index, labelled with the day's date.
     */
    private fun fillChart(days: List<UserStat>) {
        // The list index is used as the x value. For example, three days give points at x = 0, 1
        // and 2, with y set to each day's views.
        val entries = days.mapIndexed { index, day -> Entry(index.toFloat(), day.views.toFloat()) }.toMutableList()

        val dataSet = LineDataSet(entries, "").apply {
            lineWidth = 2f
            color = ColorUtils.getColor(R.color.colorMain)
            setCircleColor(ColorUtils.getColor(R.color.colorMain))
            setDrawCircleHole(false)
            setDrawValues(false)
        }

        findViewById<LineChart>(R.id.lineChart).apply {
            // The formatter turns x value i into the label days[i].date, so x = 1 is labelled with
            // the second day's date. This works only because the labels and the entries come from
            // the same list in the same order.
            xAxis.valueFormatter = IndexAxisValueFormatter(days.map { it.date })
            data = LineData(dataSet)
        }
    }
}
