/*
 * Identity-verification record with ID card image strings, an identity number, a review status and
 * times; note and review_time are untyped Any.
 */
package com.melterio.bbxwj.entity

data class UserCertification(
    val createtime: Int,
    val id: Int,
    val id_card_back_image: String,
    val id_card_front_image: String,
    val identity_number: String,
    val name: String,
    val note: Any,
    val review_time: Any,
    val status: Int,
    val user_id: Int
)
