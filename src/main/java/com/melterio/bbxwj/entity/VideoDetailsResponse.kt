/*
 * Response wrapper whose data holds a single non-null VideoDetails record.
 */
package com.melterio.bbxwj.entity

import com.module.lemlin.rxhttp.HttpServiceData

data class VideoDetailsResponse(
    val data: VideoDetails
) : HttpServiceData()
