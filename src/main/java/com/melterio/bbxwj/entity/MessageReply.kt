package com.melterio.bbxwj.entity

/**
 * Same fields as MessageComment, but the parent, @-user and top-level ids are Int.
 */
data class MessageReply(
        val at_comment_id: Int, // 父评论id
        val at_user_id: Int, // @用户id
        val base_comment_id: Int, // 顶级评论id
        val content: String, // 评论内容
        val createtime: Long, // 创建时间戳
        val id: Int, // 评论id
        val user: User,
        val user_id: Int, // 评论人id
        val video: Video,
        val video_id: Int // 视频ID
)
