/*
 * Binds each reply in a comment thread to one row, showing the author, the time, the text, the
 * avatar and an optional addressee tag.
 */
package com.melterio.bbxwj.main.video.adapter

import com.blankj.utilcode.util.TimeUtils
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.melterio.bbxwj.R
import com.melterio.bbxwj.entity.CommentChild
import com.module.lemlin.base.loadCircleImage

class DiscussChildAdapter :
    BaseQuickAdapter<CommentChild, BaseViewHolder>(
        R.layout.item_discuss_child
    ) {

    override fun convert(holder: BaseViewHolder, item: CommentChild) {
        // createtime is taken as seconds and multiplied by 1000 for millis2String. The addressee
        // label reads " 回复·nickname"; when at_user is null it gets empty text and is hidden.
        holder
            .setText(R.id.tvDiscussChildName, item.user.nickname)
            .setText(
                R.id.tvDiscussChildTime,
                TimeUtils.millis2String(item.createtime * 1000)
            )
            .setText(R.id.tvDiscussChildContent, item.content)
            .setText(
                R.id.tvDiscussChildAtName, (item.at_user?.let {
                    " 回复·${it.nickname}"
                }) ?: ""
            )
            .setGone(R.id.tvDiscussChildAtName, (item.at_user == null))
        loadCircleImage(holder.getView(R.id.ivDiscussChildAvatar), item.user.avatar)
    }
}
