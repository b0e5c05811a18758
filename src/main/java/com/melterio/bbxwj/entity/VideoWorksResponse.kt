/*
 * Paged VideoList response; loadMore sits outside the constructor, so equals and copy ignore it.
 */
package com.melterio.bbxwj.entity

import com.module.lemlin.rxhttp.HttpServiceData

data class VideoWorksResponse(
    val data: Data1Page<VideoList>
) : HttpServiceData() {
    var loadMore: Boolean = false
}
