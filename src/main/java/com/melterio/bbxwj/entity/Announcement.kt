package com.melterio.bbxwj.entity

/**
 * A parsed announcement list item, with its read and publish flags held as ints and the poster
 * embedded as a User.
 */
data class Announcement(val content: String,
                        val createtime: Long,
                        val id: Int,
                        val is_publish: Int,
                        val is_read: Int,
                        val user: User,
                        val user_id: Int)
