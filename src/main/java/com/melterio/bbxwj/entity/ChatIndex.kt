/*
 * A chat list entry that pairs the other user and the latest message with the chat's ids and an
 * unread value.
 */
package com.melterio.bbxwj.entity

data class ChatIndex(val chat_id: Int,
                     val chat_list_id: Int,
                     val latest_message: LatestMessage,
                     val object_user: User,
                     val object_user_id: Int,
                     val unread: Int)
