/*
 * Binds category entries to rows that show only the name, always hiding the row layout's delete
 * icon and registering no child views for clicks.
 */
package com.melterio.bbxwj.popup

import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.melterio.bbxwj.R
import com.melterio.bbxwj.entity.VideoCateList

class CateTotalAdapter(layoutResId: Int) :
    BaseQuickAdapter<VideoCateList, BaseViewHolder>(layoutResId) {
    override fun convert(holder: BaseViewHolder, item: VideoCateList) {
        holder.setText(R.id.tvVideoCateLabelName, item.name)
            .setGone(R.id.ivVideoCateLabelDelete, true)
    }
}
