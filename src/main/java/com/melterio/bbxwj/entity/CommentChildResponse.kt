/*
 * Wraps a Data1Page of CommentChild replies plus a mutable position, starting at 0, that is
 * outside data-class equality.
 */
package com.melterio.bbxwj.entity

import com.module.lemlin.rxhttp.HttpServiceData

data class CommentChildResponse(
    val data: Data1Page<CommentChild>
) : HttpServiceData() {
    var position: Int = 0
}
