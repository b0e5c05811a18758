/*
 * Shows a bottom popup four fifths of the app screen tall that holds two category lists: one whose
 * rows can carry a delete icon and one whose rows cannot. After construction the caller fills each
 * list through the chained setFillData methods, which bind an adapter to a RecyclerView found in
 * the content view set in init. A delete tap in the first list and any row tap in the second hand
 * the view, position and item to the constructor callbacks.
 */
package com.melterio.bbxwj.popup

import android.content.Context
import android.view.Gravity
import android.view.View
import android.view.animation.Animation
import android.view.animation.TranslateAnimation
import android.widget.ImageView

import androidx.recyclerview.widget.RecyclerView

import com.blankj.utilcode.util.ScreenUtils
import com.melterio.bbxwj.R
import com.melterio.bbxwj.entity.VideoCateList

import razerdp.basepopup.BasePopupWindow

/**
 * 视频分类
 */
class VideoCategoryPopup(
    context: Context,
    val onConfirmTotal: (View, Int, VideoCateList) -> Unit,
    val onConfirmDefault: (View, Int, VideoCateList) -> Unit
) : BasePopupWindow(context) {
    private val cateDefaultAdapter = CateDefaultAdapter(R.layout.item_video_cate_label)
    private val cateTotalAdapter = CateTotalAdapter(R.layout.item_video_cate_label)

    init {
        // The content view must exist here, because both setFillData methods look up their
        // RecyclerViews in it.
        setContentView(onCreateContentView())
        setAdjustInputMethod(true)
        // Integer arithmetic, e.g. a 2000 px app screen gives 2000 / 5 = 400, then 400 * 4 = 1600
        // px.
        setHeight(ScreenUtils.getAppScreenHeight().div(5).times(4))
        setPopupGravity(Gravity.BOTTOM)
        setAutoShowInputMethod(false)
        setOverlayNavigationBar(false)
        setBlurBackgroundEnable(true)
    }

    fun onCreateContentView(): View {
        return createPopupById(R.layout.popup_video_category)
    }

    override fun onViewCreated(contentView: View) {
        super.onViewCreated(contentView)
        contentView.findViewById<ImageView>(R.id.ivVideoCateClose).setOnClickListener { dismiss() }
    }

    override fun onCreateShowAnimation(width: Int, height: Int): Animation {
        // Slides the popup from one full height of itself below its resting place up into place.
        return TranslateAnimation(
            Animation.RELATIVE_TO_SELF, 0f,
            Animation.RELATIVE_TO_SELF, 0f,
            Animation.RELATIVE_TO_SELF, 1f,
            Animation.RELATIVE_TO_SELF, 0f
        ).apply {
            duration = 400L
        }
    }

    override fun onCreateDismissAnimation(): Animation {
        // The reverse of the show animation, sliding down by one full height of itself.
        return TranslateAnimation(
            Animation.RELATIVE_TO_SELF, 0f,
            Animation.RELATIVE_TO_SELF, 0f,
            Animation.RELATIVE_TO_SELF, 0f,
            Animation.RELATIVE_TO_SELF, 1f
        ).apply {
            duration = 400L
        }
    }

    fun setFillDataCateListDefault(cateListDefault: List<VideoCateList>): VideoCategoryPopup {
        contentView.findViewById<RecyclerView>(R.id.rvVideoCateDefault).apply {
            // Gives the adapter a separate mutable list, so changes to the adapter's data leave
            // the caller's list untouched.
            cateDefaultAdapter.setNewInstance(cateListDefault.toMutableList())
            adapter = cateDefaultAdapter
        }
        cateDefaultAdapter.setOnItemChildClickListener { adapter, view, position ->
            when (view.id) {
                R.id.ivVideoCateLabelDelete -> {
                    cateDefaultAdapter.getItem(position).apply {
                        // Entries with id -1 and -2 are fixed and cannot be removed
                        if (this.id == -1) return@setOnItemChildClickListener
                        if (this.id == -2) return@setOnItemChildClickListener
                        // Only notifies the caller, so the row stays in the list unless the
                        // callback changes the adapter's data.
                        onConfirmTotal(view, position, this)
                    }
                }
                else -> {}
            }
        }
        return this
    }

    fun setFillDataCateListTotal(cateListTotal: List<VideoCateList>): VideoCategoryPopup {
        contentView.findViewById<RecyclerView>(R.id.rvVideoCateTotal).apply {
            cateTotalAdapter.setNewInstance(cateListTotal.toMutableList())
            adapter = cateTotalAdapter
        }
        // Unlike the first list, a tap anywhere on a row counts, with no fixed ids left out.
        cateTotalAdapter.setOnItemClickListener { adapter, view, position ->
            onConfirmDefault(view, position, cateTotalAdapter.getItem(position))
        }
        return this
    }
}
