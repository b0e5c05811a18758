/*
 * Carries one system message's content, creation time and id, with no user data.
 */
package com.melterio.bbxwj.entity

data class MessageSystemDetails(
    val content: String,
    val createtime: Long,
    val id: Int
)
