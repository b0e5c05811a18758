/*
 * Wraps a reply with an untyped payload; position and isLike start at 0 and stay out of equals and
 * copy.
 */
package com.melterio.bbxwj.entity

import com.module.lemlin.rxhttp.HttpServiceData

data class CommentGreatResponse(
    val data: Any
) : HttpServiceData(){
    var position:Int = 0
    var isLike:Int = 0
}
