/*
 * A reply under a comment; user is always present, while at_user may be null.
 */
package com.melterio.bbxwj.entity

data class CommentChild (
    val at_comment_id:Int,
    val at_user_id:Int,
    val base_comment_id:Int,
    val content:String,
    val createtime:Long,
    val id:Int,
    val user:User,
    val at_user:User?,
    val user_id:Int,
    val video_id:Int
)
