/*
 * Renders each Int code point as text; Character.toChars yields one char, or two for a code point
 * above 0xFFFF, and throws on an invalid value.
 */
package com.melterio.bbxwj.main.notice.adapter

import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.melterio.bbxwj.R

class ChatEmojiAdapter : BaseQuickAdapter<Int, BaseViewHolder>(R.layout.item_chat_emoji) {

    override fun convert(holder: BaseViewHolder, unicode: Int) {
        holder.setText(R.id.tvChatEmoji, String(Character.toChars(unicode)))
    }
}
