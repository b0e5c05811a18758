/*
 * Immutable record of one video's details in snake_case fields; deletetime, reject_reason and
 * review_time are typed Any, so they accept any non-null value of any type.
 */
package com.melterio.bbxwj.entity

data class VideoDetails(
    val adv_image: String,
    val adv_title: String,
    val cate_id: Int,
    val city: String,
    val createtime: Int,
    val deletetime: Any,
    val description: String,
    val id: Int,
    val main_image: String,
    val path: String,
    val province: String,
    val recommendswitch: Int,
    val reject_reason: Any,
    val review_time: Any,
    val status: Int,
    val title: String,
    val type: Int,
    val user_id: Int
)
