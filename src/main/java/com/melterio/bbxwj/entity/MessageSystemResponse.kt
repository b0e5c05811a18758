/*
 * Wraps one Data1Page of system messages. loadMore sits outside the constructor, so equals,
 * hashCode and copy ignore it.
 */
package com.melterio.bbxwj.entity

import com.module.lemlin.rxhttp.HttpServiceData

data class MessageSystemResponse(
    val data: Data1Page<MessageSystem>
) : HttpServiceData(){
    var loadMore = false
}
