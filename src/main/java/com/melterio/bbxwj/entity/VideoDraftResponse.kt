/*
 * Paged draft response; loadMore is a mutable flag outside equality, false by default.
 */
package com.melterio.bbxwj.entity

import com.module.lemlin.rxhttp.HttpServiceData

data class VideoDraftResponse(
    val data: Data1Page<VideoDraft>
):HttpServiceData() {
    var loadMore:Boolean = false
}
