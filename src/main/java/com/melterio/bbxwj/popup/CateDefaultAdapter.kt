/*
 * Binds category entries to rows that show the name and a delete icon, and registers that icon so
 * its taps reach the adapter's child-click listener.
 */
package com.melterio.bbxwj.popup

import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.melterio.bbxwj.R
import com.melterio.bbxwj.entity.VideoCateList

class CateDefaultAdapter(layoutResId: Int) :
    BaseQuickAdapter<VideoCateList, BaseViewHolder>(layoutResId) {
    init {
        addChildClickViewIds(R.id.ivVideoCateLabelDelete)
    }

    override fun convert(holder: BaseViewHolder, item: VideoCateList) {
        // Entries with id -1 or -2 get no visible delete icon.
        holder.setText(R.id.tvVideoCateLabelName, item.name)
            .setGone(R.id.ivVideoCateLabelDelete, item.id == -1 || item.id == -2)
    }
}
