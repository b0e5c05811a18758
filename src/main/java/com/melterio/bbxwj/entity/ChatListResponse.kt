/*
 * Wraps a server reply that carries one Data1Page of ChatList messages.
 */
package com.melterio.bbxwj.entity

import com.module.lemlin.rxhttp.HttpServiceData

data class ChatListResponse (
    val data: Data1Page<ChatList>
):HttpServiceData()
