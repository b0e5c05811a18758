/*
 * Wraps one page of announcements; loadMore sits in the class body, so equals, copy and toString
 * ignore it.
 */
package com.melterio.bbxwj.entity

import com.module.lemlin.rxhttp.HttpServiceData

data class AnnouncementResponse(val data: Data1Page<Announcement>) : HttpServiceData() {
    var loadMore: Boolean = false
}
