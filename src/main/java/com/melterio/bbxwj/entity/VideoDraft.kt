/*
 * Serializable draft record; the mutable isChecked flag is outside the constructor, so equals,
 * hashCode and copy ignore it.
 */
package com.melterio.bbxwj.entity

import java.io.Serializable

data class VideoDraft(
    val createtime: Int,
    val description: String,
    val id: Int,
    val main_image: String,
    val path: String,
    val reject_reason: String,
    val review_time: Any,
    val title: String
) : Serializable{
    var isChecked:Boolean = false
}
