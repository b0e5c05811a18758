/*
 * A top-level comment with its counts and latest reply, plus a locally held reply list that
 * setCommentChildItem replaces wholesale.
 */
package com.melterio.bbxwj.entity

//二级评论
data class CommentGroup(
    val at_comment_id: Int,
    val at_user_id: Int,
    val base_comment_id: Int,
    val child_comments_count: Int,
    val content: String,
    val createtime: Long,
    val id: Int,
    val latest_child_comment: CommentChild?,
    var like:Int,
    var likes:Int,
    val user: User,
    val user_id: Int,
    val video_id: Int
){
    /**
     * Declared outside the constructor, so it is not part of equals, hashCode or copy.
     */
    var commentChildList: MutableList<CommentChild>? = mutableListOf()
    /**
     * If the list is null or empty it is first recreated; the given items are then copied in, and
     * the argument itself is never stored.
     */
    fun setCommentChildItem(commentChilds: MutableList<CommentChild>) {
        if (commentChildList.isNullOrEmpty()){
            commentChildList = mutableListOf()
        }
        commentChildList?.clear()
        commentChildList?.addAll(commentChilds)
    }
}
