/*
 * Holds one system message with its content, creation time, id, integer is_read and showswitch
 * fields, and a user.
 */
package com.melterio.bbxwj.entity

data class MessageSystem(
    val content: String,
    val createtime: Long,
    val id: Int,
    val is_read: Int,
    val showswitch: Int,
    val user: User,
    val user_id: Int
)
