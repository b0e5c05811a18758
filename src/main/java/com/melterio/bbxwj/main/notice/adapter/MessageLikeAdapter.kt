/*
 * Binds each MessageLike to the item_message_mutual row. The row shows the user who liked, the
 * time, a fixed phrase for the kind of like and the video's cover.
 */
package com.melterio.bbxwj.main.notice.adapter

import android.widget.ImageView
import com.blankj.utilcode.util.ConvertUtils
import com.blankj.utilcode.util.TimeUtils
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.melterio.bbxwj.R
import com.melterio.bbxwj.entity.MessageLike
import com.module.lemlin.base.loadCircleImage
import com.module.lemlin.base.loadRoundImage

/** 点赞 评论 **/
class MessageLikeAdapter : BaseQuickAdapter<MessageLike, BaseViewHolder>(R.layout.item_message_mutual) {

    override fun convert(holder: BaseViewHolder, item: MessageLike) {
        // Name and avatar come from operate_user rather than user. Type 1 picks the video phrase
        // and any other type picks the comment phrase, so type 2 reads as a liked comment.
        holder.setText(R.id.tvMessageMutualName,item.operate_user.nickname)
            .setText(R.id.tvMessageMutualTime,TimeUtils.millis2String((item.createtime * 1000),"MM-dd HH:mm"))
            .setText(R.id.tvMessageMutualContent,if(item.type == 1) "赞了你的视频" else "赞了你的评论")
            .getView<ImageView>(R.id.ivMessageMutualAvatar).loadCircleImage(item.operate_user.avatar)
        // A null main_image becomes an empty string before loading with a 10dp corner radius
        // converted to pixels.
        holder.getView<ImageView>(R.id.ivMessageMutualImage).loadRoundImage(item.video.main_image ?: "",ConvertUtils.dp2px(10f))
    }

}
