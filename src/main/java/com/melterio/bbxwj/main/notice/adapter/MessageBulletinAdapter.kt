/*
 * Binds each Announcement to a row of its creation time and content.
 */
package com.melterio.bbxwj.main.notice.adapter

import com.blankj.utilcode.util.TimeUtils
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.melterio.bbxwj.R
import com.melterio.bbxwj.entity.Announcement

class MessageBulletinAdapter : BaseQuickAdapter<Announcement, BaseViewHolder>(R.layout.item_message_bulletin) {

    init {
        // Registers the details view for the adapter's child-click listener, separate from item
        // clicks.
        addChildClickViewIds(R.id.tvMessageBulletinDetails)
    }

    override fun convert(holder: BaseViewHolder, item: Announcement) {
        // createtime is treated as seconds, so 90 becomes 90000 ms before formatting with
        // millis2String's default pattern.
        holder.setText(R.id.tvMessageBulletinTime, TimeUtils.millis2String((item.createtime * 1000)))
            .setText(R.id.tvMessageBulletinContent,item.content)
    }
}
