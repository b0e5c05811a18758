/*
 * Carries one page of VideoList items plus a loadMore flag.
 */
package com.melterio.bbxwj.entity

import com.module.lemlin.rxhttp.HttpServiceData

data class  VideoLikesResponse(val data: Data2Page<VideoList>):HttpServiceData(){
    /**
     * 是否加载更多
     */
    var loadMore: Boolean = false
}
