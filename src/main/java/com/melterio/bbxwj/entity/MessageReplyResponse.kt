/*
 * Wraps a page of reply messages; loadMore stays outside data-class equality.
 */
package com.melterio.bbxwj.entity

import com.module.lemlin.rxhttp.HttpServiceData

data class MessageReplyResponse(
        val data: Data1Page<MessageReply>
): HttpServiceData() {
    var loadMore = false
}
