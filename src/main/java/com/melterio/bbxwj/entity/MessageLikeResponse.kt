/*
 * Wraps a page of like messages; loadMore stays outside data-class equality.
 */
package com.melterio.bbxwj.entity

import com.module.lemlin.rxhttp.HttpServiceData

data class MessageLikeResponse(
        val data: Data1Page<MessageLike>
): HttpServiceData() {
    var loadMore = false
}
