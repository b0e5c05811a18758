/*
 * Service response that carries a single VideoShare as its data.
 */
package com.melterio.bbxwj.entity

import com.module.lemlin.rxhttp.HttpServiceData

data class VideoShareResponse(
    val data: VideoShare
) : HttpServiceData()
