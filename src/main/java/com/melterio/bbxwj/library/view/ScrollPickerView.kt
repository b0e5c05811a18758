/*
 * A RecyclerView that works as a wheel picker. onMeasure fits its height to visibleItemNumber rows
 * of the first child's height. After each layout and scroll step, notifySelected finds the
 * Int-tagged row under the band's centre and hands it to the adapter. When scrolling stops, the
 * list snaps to whole rows, and dispatchDraw draws the band's edge lines. Each of these steps does
 * nothing until mItemHeight has been set by a measure pass that found a child, or when the adapter
 * is not a ScrollPickerAdapter.
 */
package com.melterio.bbxwj.library.view

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.util.AttributeSet
import androidx.recyclerview.widget.RecyclerView
import com.melterio.bbxwj.library.adapter.ScrollPickerAdapter

/**
 * A wheel picker: shows the adapter's visibleItemNumber rows, draws lines around the selected row,
 * snaps to whole rows when the scroll stops and tells the adapter which row is selected.
 */
class ScrollPickerView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null
) : RecyclerView(context, attrs) {

    private val mLinePaint = Paint().apply { strokeWidth = 2f }
    /**
     * The row height is taken from the first child, so every row is expected to have the same
     * height.
     */
    private var mItemHeight = 0

    private val pickerAdapter get() = adapter as? ScrollPickerAdapter<*>

    override fun onMeasure(widthSpec: Int, heightSpec: Int) {
        super.onMeasure(widthSpec, heightSpec)
        val pickerAdapter = pickerAdapter ?: return
        val child = getChildAt(0) ?: return
        mItemHeight = child.measuredHeight
        // With 44dp rows and 3 visible, the view becomes 132dp high, whatever height the parent
        // offered.
        setMeasuredDimension(measuredWidth, mItemHeight * pickerAdapter.visibleItemNumber)
    }

    override fun onLayout(changed: Boolean, l: Int, t: Int, r: Int, b: Int) {
        super.onLayout(changed, l, t, r, b)
        notifySelected()
    }

    override fun onScrolled(dx: Int, dy: Int) {
        super.onScrolled(dx, dy)
        notifySelected()
    }

    override fun onScrollStateChanged(state: Int) {
        super.onScrollStateChanged(state)
        if (state != SCROLL_STATE_IDLE || mItemHeight == 0) return
        // The first child's top is zero or negative. With mItemHeight 100 and top -30, the list
        // scrolls by -30 to show that row whole. With top -70, it scrolls by 30 to bring the next
        // row to the top.
        val top = getChildAt(0)?.top ?: return
        // Snap to the nearer whole row.
        if (top != 0) smoothScrollBy(0, if (-top < mItemHeight / 2) top else mItemHeight + top)
    }

    override fun dispatchDraw(canvas: Canvas) {
        super.dispatchDraw(canvas)
        val pickerAdapter = pickerAdapter ?: return
        if (mItemHeight == 0) return
        mLinePaint.color = pickerAdapter.lineColor
        // With offset 1 and row height 100, the lines are drawn at y 100 and y 200, bounding the
        // second visible row.
        val top = (pickerAdapter.selectedItemOffset * mItemHeight).toFloat()
        canvas.drawLine(0f, top, width.toFloat(), top, mLinePaint)
        canvas.drawLine(0f, top + mItemHeight, width.toFloat(), top + mItemHeight, mLinePaint)
    }

    private fun notifySelected() {
        val pickerAdapter = pickerAdapter ?: return
        if (mItemHeight == 0) return
        // The centre of the band is 150 in the same example. Choosing by centre means the row
        // covering most of the band wins mid-scroll.
        val center = pickerAdapter.selectedItemOffset * mItemHeight + mItemHeight / 2
        for (i in 0 until childCount) {
            val child = getChildAt(i)
            // Padding rows carry no Int tag, so when the band is over padding, nothing is reported
            // and the earlier selection stays.
            if (child.top <= center && center < child.bottom && child.tag is Int) {
                pickerAdapter.onSelected(child)
                return
            }
        }
    }
}
