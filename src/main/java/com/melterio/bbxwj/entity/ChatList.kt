/*
 * A chat message that picks its own list row type by comparing its sender id with the logged-in
 * user's id.
 */
package com.melterio.bbxwj.entity

import com.chad.library.adapter.base.entity.MultiItemEntity
import com.melterio.bbxwj.app.RZApplication

data class ChatList (
    val content:String,
    val createtime:Int,
    val id:Int,
    val type:Int,
    val user:User,
    val user_id:Int
):MultiItemEntity{
    companion object {
        const val SEND = 1
        const val RECEIVE = 2
    }

    /**
     * Recomputed on each read; with no logged-in user the ids never match, so every message reads
     * as RECEIVE.
     */
    override val itemType: Int get() = if (RZApplication.userInfoMe()?.id == user_id){
        SEND
    } else{
        RECEIVE
    }
}
