/*
 * Immutable user profile with fans, follows and video_likes counts; introduction may be null.
 */
package com.melterio.bbxwj.entity

data class UserInfo(
    val avatar: String,
    val fans: Int,
    val follow_status: Int,
    val follows: Int,
    val id: Int,
    val introduction: String?,
    val nickname: String,
    val video_likes: Int
)
