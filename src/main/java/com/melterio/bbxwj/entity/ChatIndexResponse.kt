/*
 * Wraps a server reply whose payload is a mutable list of ChatIndex, empty by default.
 */
package com.melterio.bbxwj.entity

import com.module.lemlin.rxhttp.HttpServiceData

data class ChatIndexResponse(
    val data: MutableList<ChatIndex> = mutableListOf()
) : HttpServiceData()
