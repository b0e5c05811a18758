/*
 * Lists video drafts and adds a selection mode: when isAction is on, checkboxes appear and item
 * taps toggle each draft's isChecked instead of firing the normal click listener. Each toggle
 * rebinds that row and publishes the new checked count through selectCountLiveData, and
 * videoSelectList returns the checked drafts as a new list.
 */
package com.melterio.bbxwj.main.host.adpter

import android.view.View
import android.widget.CheckBox
import android.widget.ImageView
import androidx.lifecycle.MutableLiveData
import com.blankj.utilcode.util.ConvertUtils
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.melterio.bbxwj.R
import com.melterio.bbxwj.entity.VideoDraft
import com.module.lemlin.base.loadRoundImage

/**
 * 视频列表加载
 */

class VideoDraftAdapter : BaseQuickAdapter<VideoDraft, BaseViewHolder>(R.layout.item_sketch_box) {
    /**
     * Set from the tap handler via postValue, so observers receive the count asynchronously on the
     * main thread.
     */
    val selectCountLiveData = MutableLiveData<Int>()

    var isAction = false
        set(value) {
            if (field != value) {
                field = value
                // A whole-list rebind is what shows or hides every checkbox.
                notifyDataSetChanged()
            }
        }


    override fun convert(holder: BaseViewHolder, item: VideoDraft) {
        holder
            .setText(R.id.tvDraftBoxTitle, item.title)
            .setText(R.id.tvDraftBoxDesc, item.description)
            .getView<ImageView>(R.id.ivDraftBoxImage)
            .loadRoundImage(item.main_image, ConvertUtils.dp2px(10f))
        holder
            .getView<CheckBox>(R.id.cbDraftBoxSelect)
            .run {
                // Not clickable, so taps fall through to the row and reach setOnItemClick.
                isClickable = false
                isChecked = item.isChecked
                visibility = if (isAction) View.VISIBLE else View.GONE
            }
    }

    override fun setOnItemClick(v: View, position: Int) {
        if (!isAction) {
            super.setOnItemClick(v, position)
        } else {
            val videoDraft = data[position]
            videoDraft.isChecked = !videoDraft.isChecked
            // Rebinds only this row so its checkbox shows the toggled flag.
            setData(position, videoDraft)
            selectCountLiveData.postValue(videoSelectCount())
        }
    }

    private fun videoSelectCount(): Int {
        return data.filter { draft -> draft.isChecked }.size
    }

    fun videoSelectList(): MutableList<VideoDraft> {
        return data.filter { draft -> draft.isChecked }.toMutableList()
    }
}
