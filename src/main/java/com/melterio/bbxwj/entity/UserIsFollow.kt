/*
 * Mutable user id and integer follow flag, both defaulting to zero.
 */
package com.melterio.bbxwj.entity

data class UserIsFollow(
    var user_id: Int = 0,
    var isFollow: Int = 0
)
