/*
 * Wraps a Data1Page of CommentGroup entries plus a loadMore flag, false by default, that is
 * outside data-class equality.
 */
package com.melterio.bbxwj.entity

import com.module.lemlin.rxhttp.HttpServiceData

data class CommentGroupResponse(
    val data: Data1Page<CommentGroup>
) : HttpServiceData() {
    var loadMore:Boolean = false
}
