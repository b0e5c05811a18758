/*
 * Response whose data is a list of VideoCateList, empty when constructed without one.
 */
package com.melterio.bbxwj.entity

import com.module.lemlin.rxhttp.HttpServiceData

data class VideoCateListResponse(
    val data: List<VideoCateList> = ArrayList()) : HttpServiceData()
