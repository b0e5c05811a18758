/*
 * Holds a comment count typed Any, so callers must check or cast its runtime type before using it
 * as a number.
 */
package com.melterio.bbxwj.entity

data class CommentSubmit(
    val comment_count: Any
)
