/*
 * Audio list response whose data falls back to an empty list; loadMore stays outside data-class
 * equality.
 */
package com.melterio.bbxwj.entity

import com.module.lemlin.rxhttp.HttpServiceData

import java.util.ArrayList

data class AudioListResponse(val data: List<AudioListEntity> = ArrayList()) : HttpServiceData() {
    var loadMore: Boolean = false
}
