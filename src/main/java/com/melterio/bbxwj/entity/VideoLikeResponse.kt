/*
 * Wraps a VideoLike payload in the shared HttpServiceData response type.
 */
package com.melterio.bbxwj.entity

import com.module.lemlin.rxhttp.HttpServiceData

data class VideoLikeResponse(
    val data: VideoLike ) : HttpServiceData()
