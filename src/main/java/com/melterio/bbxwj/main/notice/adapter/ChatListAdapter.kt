package com.melterio.bbxwj.main.notice.adapter

import android.widget.ImageView
import com.chad.library.adapter.base.BaseMultiItemQuickAdapter
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.melterio.bbxwj.R
import com.melterio.bbxwj.entity.ChatList
import com.module.lemlin.base.loadCircleImage

class ChatListAdapter : BaseMultiItemQuickAdapter<ChatList, BaseViewHolder>() {

    /**
     * Each ChatList's item type picks the layout: SEND is a message this user sent, RECEIVE one received.
     * Other values have no layout registered here.
     */
    init {
        // 1=发送消息 >>> 2=接收消息
        addItemType(ChatList.SEND, R.layout.item_chat_send)
        addItemType(ChatList.RECEIVE, R.layout.item_chat_receive)
    }

    override fun convert(holder: BaseViewHolder, chatList: ChatList) {
        // The branch must match the layout's view ids, since send and receive use different ids.
        when (holder.itemViewType) {
            ChatList.SEND -> {
                // 自己 发送
                holder.setText(R.id.tvChatSendContent, chatList.content).getView<ImageView>(R.id.ivChatSendAvatar).loadCircleImage(chatList.user.avatar)
            }
            ChatList.RECEIVE -> {
                // 对方 接收
                holder.setText(R.id.tvChatReceiveContent, chatList.content).getView<ImageView>(R.id.ivChatReceiveAvatar).loadCircleImage(chatList.user.avatar)
            }
        }
    }
}
