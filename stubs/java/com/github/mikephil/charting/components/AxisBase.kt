// Plain stand-in for MPAndroidChart's chart components (com.github.mikephil.charting.components:
// ComponentBase, AxisBase, XAxis, YAxis, Description, Legend; MPAndroidChart, a chart renderer, is
// served only by jitpack): the settings the app makes on them.
package com.github.mikephil.charting.components

import com.github.mikephil.charting.formatter.ValueFormatter

open class ComponentBase {
    var isEnabled = true
}

open class AxisBase : ComponentBase() {
    var isDrawGridLinesEnabled = true
        private set

    var valueFormatter: ValueFormatter = ValueFormatter()

    fun setDrawGridLines(enabled: Boolean) {
        isDrawGridLinesEnabled = enabled
    }
}

class XAxis : AxisBase() {
    enum class XAxisPosition { TOP, BOTTOM, BOTH_SIDED, TOP_INSIDE, BOTTOM_INSIDE }

    var position = XAxisPosition.TOP
}

class YAxis : AxisBase()

class Description : ComponentBase()

class Legend : ComponentBase()
