/*
 * Login result holding account fields plus a token and expiry numbers; introduction is typed Any,
 * so its value can have any shape.
 */
package com.melterio.bbxwj.entity

data class UserLogin(
    val avatar: String,
    val createtime: Int,
    val expires_in: Int,
    val expiretime: Int,
    val gender: Int,
    val id: Int,
    val introduction: Any,
    val is_certified_merchant: Int,
    val mobile: String,
    val nickname: String,
    val token: String,
    val user_id: Int
)
