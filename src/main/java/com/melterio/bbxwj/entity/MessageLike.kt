/*
 * Records one like: the liking user, the liked user's id, the video, time and type.
 */
package com.melterio.bbxwj.entity

data class MessageLike(
        val createtime: Long, // 创建时间戳
        val id: Int, // 点赞信息id
        val operate_user: User,
        val operate_user_id: Int, // 点赞人id
        val type: Int, // 点赞信息类型
        val user_id: Int, // 被点赞人id
        val video: Video,
        val video_id: Int // 视频ID
)
