// Plain stand-in for MPAndroidChart's chart data (com.github.mikephil.charting.data: Entry,
// LineDataSet, LineData; MPAndroidChart is served only by jitpack): points and how their line looks.
package com.github.mikephil.charting.data

open class Entry(val x: Float, val y: Float)

class LineDataSet(val entries: MutableList<Entry>, val label: String) {
    var lineWidth = 1f
    var color = 0xFF8CEAFF.toInt()
    var circleColor = color
        private set
    var isDrawCircleHoleEnabled = true
        private set
    var isDrawValuesEnabled = true
        private set

    fun setCircleColor(color: Int) {
        circleColor = color
    }

    fun setDrawCircleHole(enabled: Boolean) {
        isDrawCircleHoleEnabled = enabled
    }

    fun setDrawValues(enabled: Boolean) {
        isDrawValuesEnabled = enabled
    }
}

class LineData(vararg dataSets: LineDataSet) {
    val dataSets: List<LineDataSet> = dataSets.toList()
}
