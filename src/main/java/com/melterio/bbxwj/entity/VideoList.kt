/*
 * Describes one video entry with its author, counters, location and review fields, and can be
 * passed around through Java serialization.
 */
package com.melterio.bbxwj.entity

import java.io.Serializable

/**
 * Serializing succeeds only if User and whatever the Any-typed fields hold are serializable too;
 * followed, likes and like are var so they can change in place.
 */
data class VideoList(
    val adv_image: String,
    val adv_title: String,
    val cate_id: Int,
    val city: String,
    val comments: Int,
    val createtime: Int,
    val deletetime: Any,
    val description: String,
    var followed: Int,
    val id: Int,
    var likes: Int,
    val main_image: Any,
    val path: String,
    val province: String,
    val recommendswitch: Int,
    val shares: Int,
    val status: Int,
    val title: String,
    val type: Int,
    val user_id: Int,
    val user: User,
    var like: Int,
    val reject_reason: Any,
    val review_time: Any
) : Serializable
