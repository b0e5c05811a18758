package com.melterio.bbxwj.entity

import com.module.lemlin.rxhttp.HttpServiceData

/**
 * 公告详情。
 */
data class AnnouncementDetailsResponse(
    val data: AnnouncementDetails
) : HttpServiceData()
