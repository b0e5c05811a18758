/*
 * Wraps untyped data; videoCateList and type sit outside the constructor, so equals ignores them.
 */
package com.melterio.bbxwj.entity

import com.module.lemlin.rxhttp.HttpServiceData

data class VideoCateSetResponse(
    val data: Any
) : HttpServiceData() {
    var videoCateList: VideoCateList? = null
    var type: Int = 1
}
