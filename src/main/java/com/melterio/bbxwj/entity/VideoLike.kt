/*
 * Holds the like count returned for a single video.
 */
package com.melterio.bbxwj.entity

data class VideoLike(
    val like_count: Int
)
