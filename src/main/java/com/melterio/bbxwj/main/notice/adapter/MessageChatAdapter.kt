/*
 * Binds each ChatIndex to a conversation row: the other user's nickname and circular avatar, plus
 * the latest message's text and time, and an unread count.
 */
package com.melterio.bbxwj.main.notice.adapter

import android.widget.ImageView
import com.blankj.utilcode.util.TimeUtils
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.melterio.bbxwj.R
import com.melterio.bbxwj.entity.ChatIndex
import com.module.lemlin.base.loadCircleImage

class MessageChatAdapter : BaseQuickAdapter<ChatIndex, BaseViewHolder>(R.layout.item_message_chat) {

    override fun convert(holder: BaseViewHolder, item: ChatIndex) {
        // The time is createtime times 1000, shown as MM-dd HH:mm. The unread badge gets the count
        // as text but is hidden when it is 0, so 3 shows "3" and 0 shows nothing.
        holder.setText(R.id.tvMessageChatName,item.object_user.nickname)
            .setText(R.id.tvMessageChatTime,TimeUtils.millis2String((item.latest_message.createtime * 1000),"MM-dd HH:mm"))
            .setText(R.id.tvMessageChatContent,item.latest_message.content)
            .setText(R.id.tvMessageChatUnRead,item.unread.toString())
            .setGone(R.id.tvMessageChatUnRead,item.unread == 0)
            .getView<ImageView>(R.id.ivMessageChatAvatar).loadCircleImage(item.object_user.avatar)
    }
}
