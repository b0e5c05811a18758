package com.module.lemlin.custom

import android.graphics.Rect
import android.view.View
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView

/**
 * Item spacing in px: space between items (and between a grid's columns), firstTopSpace above the first row,
 * lastBottomSpace below the last row, and space at the start and end edges when includeStart/includeEnd.
 */
class SpacingItemDecoration(
    private val space: Int = 0,
    private val firstTopSpace: Int = 0,
    private val lastBottomSpace: Int = 0,
    private val includeStart: Boolean = false,
    private val includeEnd: Boolean = false
) : RecyclerView.ItemDecoration() {

    override fun getItemOffsets(outRect: Rect, view: View, parent: RecyclerView, state: RecyclerView.State) {
        val position = parent.getChildAdapterPosition(view)
        if (position == RecyclerView.NO_POSITION) return
        val count = parent.adapter?.itemCount ?: 0
        val spanCount = (parent.layoutManager as? GridLayoutManager)?.spanCount ?: 1
        val column = position % spanCount
        val lastRowStart = (count - 1) / spanCount * spanCount
        outRect.top = if (position < spanCount) firstTopSpace else 0
        outRect.bottom = if (position >= lastRowStart) lastBottomSpace else space
        outRect.left = if (column == 0) (if (includeStart) space else 0) else space / 2
        outRect.right = if (column == spanCount - 1) (if (includeEnd) space else 0) else space / 2
    }
}
