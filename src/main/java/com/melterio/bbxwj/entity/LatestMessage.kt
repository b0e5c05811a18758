/*
 * Holds one message's integer chat id, content, creation time as a Long, and integer type.
 */
package com.melterio.bbxwj.entity

data class LatestMessage(
    val chat_id: Int, val content: String, val createtime: Long, val type: Int
)
