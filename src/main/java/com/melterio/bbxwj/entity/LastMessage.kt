/*
 * Holds a message's content, its creation time as a Long, and its integer id, the same fields as
 * LastAnnouncement.
 */
package com.melterio.bbxwj.entity

data class LastMessage(
    val content: String,
    val createtime: Long,
    val id: Int
)
