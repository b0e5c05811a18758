package com.melterio.bbxwj.entity

/**
 * 公告详情。
 */
data class AnnouncementDetails(
    val content: String,
    val createtime: Long,
    val id: Int
)
