/*
 * Serializable user record whose mutable who field marks the user as another user or as self.
 */
package com.melterio.bbxwj.entity

import java.io.Serializable

data class User(
    val id: Int,
    val avatar: String,
    val introduction: String?,
    val nickname: String,
    var who: Who,
) : Serializable {
    enum class Who {
        USER_HE, USER_ME
    }
}
