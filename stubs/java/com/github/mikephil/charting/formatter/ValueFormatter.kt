// Plain stand-in for MPAndroidChart's com.github.mikephil.charting.formatter.ValueFormatter and
// IndexAxisValueFormatter (MPAndroidChart is served only by jitpack): turns an axis value into its
// label.
package com.github.mikephil.charting.formatter

open class ValueFormatter {
    open fun getFormattedValue(value: Float): String = value.toString()
}

open class IndexAxisValueFormatter : ValueFormatter()
