/*
 * Mutable profile fields, each nullable and null by default, so a caller can set any subset.
 */
package com.melterio.bbxwj.entity

data class UserRequest(
    var avatar: String? = null,
    var nickname: String? = null,
    var introduction: String? = null
)
