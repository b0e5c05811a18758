/*
 * Wraps a page of comment messages; loadMore stays outside data-class equality.
 */
package com.melterio.bbxwj.entity

import com.module.lemlin.rxhttp.HttpServiceData

data class MessageCommentResponse(
        val data: Data1Page<MessageComment>
): HttpServiceData() {
    var loadMore = false
}
