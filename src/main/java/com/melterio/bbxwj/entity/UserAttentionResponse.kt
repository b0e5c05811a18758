/*
 * Service response wrapping UserAttention items; loadMore and status live in the body, so equality
 * ignores them.
 */
package com.melterio.bbxwj.entity

import com.module.lemlin.rxhttp.HttpServiceData

data class UserAttentionResponse(val data: Data2Page<UserAttention>) : HttpServiceData() {
    var loadMore: Boolean = false
    var status: Int = 0
}
