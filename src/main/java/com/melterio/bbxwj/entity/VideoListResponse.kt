/*
 * Wraps a list of videos, empty by default, plus a loadMore flag.
 */
package com.melterio.bbxwj.entity

import com.module.lemlin.rxhttp.HttpServiceData

/**
 * Because loadMore is declared in the body, equals, hashCode and copy ignore it.
 */
data class VideoListResponse(val data: MutableList<VideoList> = ArrayList()):HttpServiceData(){
    /**
     * 是否加载更多
     */
    var loadMore: Boolean = false
}
