/*
 * Builds a socket send message. type defaults to SocketType.SEND's desc, and msg_type defaults to
 * the string "1".
 */
package com.melterio.bbxwj.entity

data class SocketSendRequest(
    val type: String = SocketType.SEND.desc,
    val content: String,
    val msg_type: String = "1",
    val object_user_id: String,
    val token: String,
    val user_id: String
)
