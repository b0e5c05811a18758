/*
 * Holds an announcement's content, its creation time as a Long, and its integer id.
 */
package com.melterio.bbxwj.entity

data class LastAnnouncement(
    val content: String,
    val createtime: Long,
    val id: Int
)
