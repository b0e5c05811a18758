/*
 * Immutable user record, held as items of UserAttentionResponse's Data2Page.
 */
package com.melterio.bbxwj.entity

data class UserAttention(
    val avatar: String,
    val id: Int,
    val introduction: String,
    val nickname: String
)
