/*
 * Holds the latest announcement and message, either possibly null, plus unread counts.
 */
package com.melterio.bbxwj.entity

data class MessageInfo(
        val last_announcement: LastAnnouncement?,
        val last_message: LastMessage?,
        val unread_announcements_count: Int, // 未读公告数
        val unread_messages_count: Int // 未读消息数
)
