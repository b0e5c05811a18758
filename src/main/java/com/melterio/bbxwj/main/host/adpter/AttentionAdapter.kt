/*
 * Binds followed-user rows with name, introduction and a circular avatar, and the shared status
 * field decides which labels each row shows; only the private label is registered as a child click
 * target.
 */
package com.melterio.bbxwj.main.host.adpter

import android.widget.ImageView
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.melterio.bbxwj.R
import com.melterio.bbxwj.entity.UserAttention
import com.module.lemlin.base.loadCircleImage

/**
 * 关注页面适配器
 */

class AttentionAdapter : BaseQuickAdapter<UserAttention, BaseViewHolder>(R.layout.item_user_attention) {
    /**
     * Read for every row on bind: 0 shows tvAttentionAlready and 2 shows tvAttentionPrivate; a
     * change only appears after rows rebind.
     */
    var status = 0

    init {
        addChildClickViewIds(R.id.tvAttentionPrivate)
    }

    override fun convert(holder: BaseViewHolder, item: UserAttention) {
        holder
            .setText(R.id.tvAttentionName, item.nickname)
            .setText(R.id.tvAttentionDesc, item.introduction)
            .setGone(R.id.tvAttentionAlready, status != 0)
            .setGone(R.id.tvAttentionShow, true)
            .setGone(R.id.tvAttentionPrivate, status != 2)
            .getView<ImageView>(R.id.ivAttentionAvatar)
            .loadCircleImage(item.avatar)
    }
}
