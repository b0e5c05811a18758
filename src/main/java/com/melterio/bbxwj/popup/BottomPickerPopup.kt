/*
 * Bottom popup that shows a title and a list of strings in one of two modes, then reports the
 * chosen index to onConfirm together with the Action set by setAction. setFillData shows a
 * RecyclerView backed by PickerAdapter, where a tap sets the adapter's selectedPosition.
 * setFillData1 hides that list and fills a ScrollPickerView, whose scroll listener writes
 * selectPosition. The isPickerOther flag, set by whichever fill method ran last, tells the
 * complete button which of the two indexes to report. Callers chain a fill method and setAction,
 * and showPopupWindow then attaches the list adapter and its tap handler.
 */
package com.melterio.bbxwj.popup

import android.content.Context
import android.view.Gravity
import android.view.View
import android.view.animation.Animation
import android.view.animation.TranslateAnimation
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView

import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.blankj.utilcode.util.ConvertUtils
import com.melterio.bbxwj.R
import com.melterio.bbxwj.library.adapter.ScrollPickerAdapter
import com.melterio.bbxwj.library.view.ScrollPickerView

import razerdp.basepopup.BasePopupWindow

/**
 * 底部选择弹窗
 */
class BottomPickerPopup(context: Context, private val onConfirm: ((action: Action?, select: Int) -> Unit)) : BasePopupWindow(context) {

    /**
     * Passed back unchanged to onConfirm, so one shared callback can tell which picker the index
     * belongs to.
     */
    enum class Action {
        PICKER_VIDEO_KIND,
        PICKER_VIDEO_TYPE,
        PICKER_VIDEO_DRAFT
    }

    /**
     * True after setFillData1 and false after setFillData; it picks which index the complete
     * button reports.
     */
    private var isPickerOther = false
    /**
     * Null until setAction is called, and then sent as is to onConfirm.
     */
    private var mAction: Action? = null
    /**
     * Index of the item the scroll picker last reported, read from that item's view tag; it starts
     * at 0.
     */
    private var selectPosition = 0

    init {
        setContentView(onCreateContentView())
        // Anchors the popup to the bottom edge, which the slide animations below move it up from
        // and back down past.
        setPopupGravity(Gravity.BOTTOM)
        setOverlayNavigationBar(false)
    }

    private val pickerAdapter = PickerAdapter(R.layout.item_pupop_dialog_picker)

    fun onCreateContentView(): View {
        return createPopupById(R.layout.popup_dialog_picker)
    }

    override fun onViewCreated(contentView: View) {
        super.onViewCreated(contentView)
        contentView.findViewById<TextView>(R.id.tvDialogPickerCancel).setOnClickListener { dismiss() }
        // Reports the index, then dismisses. The cancel button dismisses without calling
        // onConfirm.
        contentView.findViewById<TextView>(R.id.tvDialogPickerComplete).setOnClickListener {
            if (isPickerOther) {
                onConfirm.invoke(mAction, selectPosition)
            } else {
                onConfirm.invoke(mAction, pickerAdapter.selectedPosition)
            }
            dismiss()
        }

    }

    override fun onCreateShowAnimation(width: Int, height: Int): Animation? {
        // The y offset relative to the parent goes from 1 to 0, so the view slides up from one
        // full parent height below into place over 300 ms.
        return TranslateAnimation(
            Animation.RELATIVE_TO_PARENT, 0f,
            Animation.RELATIVE_TO_PARENT, 0f,
            Animation.RELATIVE_TO_PARENT, 1f,
            Animation.RELATIVE_TO_PARENT, 0f
        ).apply { duration = 300 }
    }

    override fun onCreateDismissAnimation(): Animation? {
        // Reverse of the show animation: the view slides from its place down by one parent height
        // in 300 ms.
        return TranslateAnimation(
            Animation.RELATIVE_TO_PARENT, 0f,
            Animation.RELATIVE_TO_PARENT, 0f,
            Animation.RELATIVE_TO_PARENT, 0f,
            Animation.RELATIVE_TO_PARENT, 1f
        ).apply { duration = 300 }
    }

    fun setFillData(title: String, pickers: List<String>): BottomPickerPopup {
        isPickerOther = false
        getContentView().findViewById<RecyclerView>(R.id.rvPopupDialogPicker).visibility = View.VISIBLE
        getContentView().findViewById<ScrollPickerView>(R.id.mScrollPickerView).visibility = View.GONE
        getContentView().findViewById<TextView>(R.id.tvPopupDialogTitle).text = title
        // Resets the highlight to the first row. For example, an earlier pick of 2 becomes 0
        // before the new list is set, so the new list does not open on an index from the old one.
        pickerAdapter.selectedPosition = 0
        pickerAdapter.setNewInstance(pickers.toMutableList())
        return this
    }

    fun setFillData1(title: String, pickers: List<String>): BottomPickerPopup {
        isPickerOther = true
        getContentView().findViewById<RecyclerView>(R.id.rvPopupDialogPicker).visibility = View.GONE
        getContentView().findViewById<ScrollPickerView>(R.id.mScrollPickerView).visibility = View.VISIBLE
        getContentView().findViewById<TextView>(R.id.tvPopupDialogTitle).text = title
        getContentView().findViewById<ScrollPickerView>(R.id.mScrollPickerView).run {

            layoutManager = LinearLayoutManager(this@BottomPickerPopup.context)

            // A new layout manager and adapter are built on each call, showing three rows with the
            // first one selected. The scrolled listener stores the tag of the item scrolled to.
            val builder =
                ScrollPickerAdapter.ScrollPickerAdapterBuilder<String>(this@BottomPickerPopup.context).setDataList(pickers).selectedItemOffset(0)
                    .visibleItemNumber(3)
                    .setDivideLineColor("#E5E5E5")
                    .setItemViewProvider(null)
                    .setOnClickListener(NO_OP_CLICK_LISTENER) //set click listener to scrollPickerView's items
                    .setOnScrolledListener { view -> //set scrolled listener to scrollPickerView's items
                        selectPosition = view.tag as Int
                    }
            setAdapter(builder.build())
        }
        return this
    }

    fun setAction(action: Action): BottomPickerPopup {
        mAction = action
        return this
    }

    override fun showPopupWindow() {
        super.showPopupWindow()
        // The list adapter and its tap handler are attached on each show. A tap sets
        // selectedPosition, and its setter redraws the rows so the tapped one is highlighted.
        contentView.findViewById<RecyclerView>(R.id.rvPopupDialogPicker).run {
            adapter = pickerAdapter
            pickerAdapter.setOnItemClickListener { adapter, view, position ->
                pickerAdapter.selectedPosition = position
            }
        }
    }

    private fun createLoadingView(): View {
        val container = LinearLayout(context)
        val progressBar = ProgressBar(container.context).apply {
            layoutParams = LinearLayout.LayoutParams(ConvertUtils.dp2px(25f), ConvertUtils.dp2px(25f))
        }
        container.setGravity(Gravity.CENTER)
        container.addView(progressBar)
        return container
    }

}
