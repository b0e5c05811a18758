package com.melterio.bbxwj.entity

/**
 * 音频列表。
 */
data class AudioListEntity(val comment: String,
                           val content: String,
                           val createtime: Int,
                           val fabulous: String,
                           val forward: String,
                           val id: Int,
                           val status: Int,
                           val switch: Int,
                           val title: String,
                           val url: String,
                           val user_id: Int)
