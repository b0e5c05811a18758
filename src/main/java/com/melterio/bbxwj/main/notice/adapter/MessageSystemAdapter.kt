/*
 * Binds each MessageSystem to a row of its creation time and content for MessageSystemActivity.
 */
package com.melterio.bbxwj.main.notice.adapter

import com.blankj.utilcode.util.TimeUtils
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.melterio.bbxwj.R
import com.melterio.bbxwj.entity.MessageSystem

class MessageSystemAdapter : BaseQuickAdapter<MessageSystem, BaseViewHolder>(R.layout.item_message_system) {

    init {
        // Registers the details view as a child-click target; MessageSystemActivity listens only
        // for item clicks.
        addChildClickViewIds(R.id.tvMessageSystemDetails)
    }

    override fun convert(holder: BaseViewHolder, item: MessageSystem) {
        // createtime times 1000 gives milliseconds, formatted with millis2String's default
        // pattern.
        holder.setText(R.id.tvMessageSystemTime,TimeUtils.millis2String((item.createtime * 1000)))
            .setText(R.id.tvMessageSystemContent,item.content)
    }
}
