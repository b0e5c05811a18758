// Plain stand-in for MPAndroidChart's com.github.mikephil.charting.formatter.ValueFormatter and
// IndexAxisValueFormatter (MPAndroidChart is served only by jitpack): turns an axis value into its
// label; IndexAxisValueFormatter labels index i with values[i], and any other value with "".
package com.github.mikephil.charting.formatter

open class ValueFormatter {
    open fun getFormattedValue(value: Float): String = value.toString()
}

open class IndexAxisValueFormatter(private val values: Collection<String> = emptyList()) : ValueFormatter() {
    override fun getFormattedValue(value: Float): String = values.elementAtOrNull(Math.round(value)) ?: ""
}
