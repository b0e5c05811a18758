/*
 * Socket reply that carries content, an Int createtime and msg_type, and inherits type from
 * SocketResponse.
 */
package com.melterio.bbxwj.entity

data class SocketSendResponse(
    val content: String,
    val createtime: Int,
    val msg_type: String
) : SocketResponse()
