/*
 * Mutable like state for a video; every field defaults to zero.
 */
package com.melterio.bbxwj.entity

data class VideoIsLike(
    var video_id:Int = 0,
    var like_count:Int = 0,
    var isLike:Int = 0
)
