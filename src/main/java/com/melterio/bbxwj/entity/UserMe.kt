/*
 * Profile of a user; merchant_name and certification may be null and default to null when not
 * given.
 */
package com.melterio.bbxwj.entity

data class UserMe(
    val avatar: String,
    val gender: Int,
    val id: Int,
    val introduction: String?,
    val is_certified_merchant: Int,
    val mobile: String,
    val nickname: String,
    val password_set: Int,
    val merchant_name: String? = null,
    val certification: UserCertification? = null
)
