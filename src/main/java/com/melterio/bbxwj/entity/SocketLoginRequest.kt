/*
 * Builds a socket login message whose type defaults to SocketType.LOGIN's desc.
 */
package com.melterio.bbxwj.entity

data class SocketLoginRequest(
    val type: String = SocketType.LOGIN.desc,
    val user_id: String,
    val token: String
)
