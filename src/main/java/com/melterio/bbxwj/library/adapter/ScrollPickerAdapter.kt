/*
 * Supplies the rows of the picker wheel and reports which row is selected. The builder collects
 * the settings and then build() pads the data list with null rows around the real items.
 * onBindViewHolder tags each real row with its data index. The picker view passes the row in the
 * selected band to onSelected, which forwards each new selection once to the scroll listener. A
 * click reaches the click listener only when it lands on that selected row. The setters are
 * private, so only the nested builder changes the settings, and build() reads the offset and the
 * visible count when it is called, so set those first.
 */
package com.melterio.bbxwj.library.adapter

import android.content.Context
import android.graphics.Color
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.blankj.utilcode.util.ConvertUtils

/**
 * Rows of a [com.melterio.bbxwj.library.view.ScrollPickerView] wheel. The list is padded with
 * empty rows above and below, so that the first and the last item can both reach the selected
 * band. The view of each real item carries its Int data position as its tag.
 */
class ScrollPickerAdapter<T> private constructor() :
    RecyclerView.Adapter<ScrollPickerAdapter.ScrollPickerViewHolder>() {

    /**
     * Null entries are padding rows, laid out as offset nulls, then the data, then
     * visibleItemNumber - offset - 1 nulls.
     */
    private val mDataList = mutableListOf<T?>()
    /**
     * This is the band's row index within the visible window, counted from the top, and also the
     * number of leading padding rows.
     */
    var selectedItemOffset = 0
        private set
    /**
     * The picker view sets its own height to this many row heights.
     */
    var visibleItemNumber = 3
        private set
    /**
     * This is the colour of the two lines that the picker view draws around the band.
     */
    var lineColor = Color.TRANSPARENT
        private set
    /**
     * Unless the builder replaces it, rows are plain centred text views.
     */
    private var mItemViewProvider: ItemViewProvider<T> = DefaultItemViewProvider()
    private var mOnClickListener: OnClickListener? = null
    private var mOnScrolledListener: OnScrolledListener? = null

    /** The row now inside the selected band; set by the picker view. */
    var selectedView: View? = null
        private set

    class ScrollPickerViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView)

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ScrollPickerViewHolder {
        return ScrollPickerViewHolder(mItemViewProvider.onCreateView(parent))
    }

    override fun onBindViewHolder(holder: ScrollPickerViewHolder, position: Int) {
        val item = mDataList[position]
        // The tag is the data index, not the adapter position: with offset 1, adapter position 3
        // gets tag 2. A padding row gets a null tag, which the picker view never selects, and the
        // tag is reset on each rebind of a recycled view.
        holder.itemView.tag = if (item == null) null else position - selectedItemOffset
        mItemViewProvider.onBindView(holder.itemView, item)
        // The listener is set again on each bind, and a click on a row outside the band is
        // ignored.
        holder.itemView.setOnClickListener {
            if (it === selectedView) mOnClickListener?.onSelectedItemClicked(it)
        }
    }

    override fun getItemCount(): Int = mDataList.size

    /** Called by the picker view whenever a real row enters the selected band. */
    fun onSelected(view: View) {
        // The picker calls this after every layout and scroll step, and this identity check keeps
        // one callback per change of row.
        if (view === selectedView) return
        selectedView = view
        mOnScrolledListener?.onScrolled(view)
    }

    interface OnClickListener {
        fun onSelectedItemClicked(view: View?)
    }

    fun interface OnScrolledListener {
        fun onScrolled(view: View)
    }

    /** Makes and fills the row views; a null item is a padding row. */
    interface ItemViewProvider<T> {
        fun onCreateView(parent: ViewGroup): View
        fun onBindView(view: View, item: T?)
    }

    /**
     * Rows are 44dp high and show 16sp dark grey text, with item.toString() for real rows and
     * empty text for padding.
     */
    private class DefaultItemViewProvider<T> : ItemViewProvider<T> {
        override fun onCreateView(parent: ViewGroup): View = TextView(parent.context).apply {
            layoutParams = RecyclerView.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ConvertUtils.dp2px(44f)
            )
            gravity = Gravity.CENTER
            textSize = 16f
            setTextColor(Color.parseColor("#333333"))
        }

        override fun onBindView(view: View, item: T?) {
            (view as TextView).text = item?.toString() ?: ""
        }
    }

    /**
     * The builder owns a single adapter, and build() returns that same instance each time.
     */
    class ScrollPickerAdapterBuilder<T>(context: Context) {
        private val adapter = ScrollPickerAdapter<T>()
        private val dataList = mutableListOf<T>()

        /**
         * The items are copied into the builder's own list, so later changes to the caller's list
         * are not seen.
         */
        fun setDataList(list: List<T>): ScrollPickerAdapterBuilder<T> {
            dataList.clear()
            dataList.addAll(list)
            return this
        }

        fun selectedItemOffset(offset: Int): ScrollPickerAdapterBuilder<T> {
            adapter.selectedItemOffset = offset
            return this
        }

        fun visibleItemNumber(number: Int): ScrollPickerAdapterBuilder<T> {
            adapter.visibleItemNumber = number
            return this
        }

        /**
         * The colour string is parsed here, so a string that Color.parseColor rejects throws at
         * this call.
         */
        fun setDivideLineColor(color: String): ScrollPickerAdapterBuilder<T> {
            adapter.lineColor = Color.parseColor(color)
            return this
        }

        /**
         * A null provider keeps the current one.
         */
        fun setItemViewProvider(provider: ItemViewProvider<T>?): ScrollPickerAdapterBuilder<T> {
            if (provider != null) adapter.mItemViewProvider = provider
            return this
        }

        fun setOnClickListener(listener: OnClickListener): ScrollPickerAdapterBuilder<T> {
            adapter.mOnClickListener = listener
            return this
        }

        fun setOnScrolledListener(listener: OnScrolledListener): ScrollPickerAdapterBuilder<T> {
            adapter.mOnScrolledListener = listener
            return this
        }

        /**
         * With offset 1, visible 3 and data [a, b, c], the list becomes [null, a, b, c, null], so
         * both a and c can scroll into the middle row. If visible - offset - 1 is zero or less,
         * repeat adds no trailing rows. Clearing first lets a second build() start fresh.
         */
        fun build(): ScrollPickerAdapter<T> {
            adapter.mDataList.clear()
            repeat(adapter.selectedItemOffset) { adapter.mDataList.add(null) }
            adapter.mDataList.addAll(dataList)
            repeat(adapter.visibleItemNumber - adapter.selectedItemOffset - 1) { adapter.mDataList.add(null) }
            return adapter
        }
    }
}
