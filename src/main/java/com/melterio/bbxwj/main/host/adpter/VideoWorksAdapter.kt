/*
 * Binds video work rows with title, description and a rounded cover. It registers delete, reason
 * and edit as child click targets and shows the status block only when status is 3.
 */
package com.melterio.bbxwj.main.host.adpter

import android.widget.ImageView
import com.blankj.utilcode.util.ConvertUtils
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.melterio.bbxwj.R
import com.melterio.bbxwj.entity.VideoDraft
import com.module.lemlin.base.loadRoundImage

/**
 * 视频作品列表适配器
 */

class VideoWorksAdapter : BaseQuickAdapter<VideoDraft, BaseViewHolder>(R.layout.item_works) {

    /**
     * Applies to all rows at once; e.g. status 3 shows llWorksStatus on every row, and any other
     * value hides it.
     */
    var status = 0

    init {
        addChildClickViewIds(
            R.id.tvWorksDelete,
            R.id.tvWorksReason,
            R.id.tvWorksEdit
        )
    }

    override fun convert(holder: BaseViewHolder, item: VideoDraft) {
        holder
            .setText(R.id.tvWorksTitle, item.title)
            .setText(R.id.tvWorksDesc, item.description)
            .setGone(R.id.llWorksStatus, status != 3)
            .getView<ImageView>(R.id.ivWorksImage)
            .loadRoundImage(item.main_image, ConvertUtils.dp2px(10f))
    }
}
