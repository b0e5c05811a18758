/*
 * A grid adapter whose item layout is bound from VideoList entries by showing only each video's
 * main image.
 */
package com.melterio.bbxwj.main.mine.adapter

import android.widget.ImageView
import com.blankj.utilcode.util.ConvertUtils
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.melterio.bbxwj.R
import com.melterio.bbxwj.entity.VideoList
import com.module.lemlin.base.loadRoundImage

class UserVideoAdapter :
    BaseQuickAdapter<VideoList, BaseViewHolder>(R.layout.item_video_mine) {
    /**
     * Loads main_image with rounded corners of 10dp, converted to pixels.
     */
    override fun convert(holder: BaseViewHolder, item: VideoList) {
        holder.getView<ImageView>(R.id.ivVideoListImage)
            .loadRoundImage(item.main_image, ConvertUtils.dp2px(10f))
    }
}
