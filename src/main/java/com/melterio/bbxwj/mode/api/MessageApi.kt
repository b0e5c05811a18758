/*
 * Wraps the message and chat endpoints as top-level functions that share no state and need no call
 * order. Each one builds an RxHttp GET request, adds its arguments as query values, and parses the
 * body into one response class through asClass. It then passes that observable and the caller's
 * listener to subscribe and returns the Disposable it gets back. The caller keeps that Disposable
 * to end the subscription. Paging functions take page and limit as strings and send them
 * unchanged.
 */
package com.melterio.bbxwj.mode.api

import com.melterio.bbxwj.entity.AnnouncementDetailsResponse
import com.melterio.bbxwj.entity.AnnouncementResponse
import com.melterio.bbxwj.entity.ChatIndexResponse
import com.melterio.bbxwj.entity.ChatListResponse
import com.melterio.bbxwj.entity.MessageCommentResponse
import com.melterio.bbxwj.entity.MessageInfoResponse
import com.melterio.bbxwj.entity.MessageLikeResponse
import com.melterio.bbxwj.entity.MessageReplyResponse
import com.melterio.bbxwj.entity.MessageSystemDetailsResponse
import com.melterio.bbxwj.entity.MessageSystemResponse
import com.module.lemlin.mode.SubscribeListener
import com.module.lemlin.rxhttp.HttpServiceData
import com.module.lemlin.rxhttp.subscribe
import io.reactivex.rxjava3.disposables.Disposable
import rxhttp.RxHttp

/**
 * This request has no parameters, and the listener receives the body parsed as
 * MessageInfoResponse.
 */
fun messageInfo(listener: SubscribeListener<MessageInfoResponse>): Disposable {
    val observable = RxHttp.get("/api/message/info").asClass(MessageInfoResponse::class.java)
    return subscribe(observable, listener)
}

fun messageAnnouncements(
    page: String,
    limit: String,
    listener: SubscribeListener<AnnouncementResponse>
): Disposable {
    // page and limit become query values with no checks. For example, page "2" and limit "10"
    // request /api/message/announcements?page=2&limit=10.
    val observable = RxHttp.get("/api/message/announcements")
        .add("page", page)
        .add("limit", limit)
        .asClass(AnnouncementResponse::class.java)
    return subscribe(observable, listener)
}

fun messageAnnouncementsDetails(
    announcementId: String,
    listener: SubscribeListener<AnnouncementDetailsResponse>
): Disposable {
    // announcement_id is the only query value, so the id from the announcements list is passed
    // straight through.
    val observable = RxHttp.get("/api/message/announcement_detail")
        .add("announcement_id", announcementId)
        .asClass(AnnouncementDetailsResponse::class.java)
    return subscribe(observable, listener)
}

fun messageAnnouncementsRead(
    act: String,
    announcementId: String,
    listener: SubscribeListener<HttpServiceData>
): Disposable {
    // Marks an announcement through a GET with act and announcement_id. The body is parsed only
    // into the generic HttpServiceData, so no announcement fields come back.
    val observable = RxHttp.get("/api/message/announcement_read")
        .add("act", act)
        .add("announcement_id", announcementId)
        .asClass(HttpServiceData::class.java)
    return subscribe(observable, listener)
}

fun messageSystem(
    page: String,
    limit: String,
    listener: SubscribeListener<MessageSystemResponse>
): Disposable {
    // System messages page the same way as announcements; only the path and the response class
    // differ.
    val observable = RxHttp.get("/api/message/system_messages")
        .add("page", page)
        .add("limit", limit)
        .asClass(MessageSystemResponse::class.java)
    return subscribe(observable, listener)
}

fun messageSystemDetails(
    messageId: String,
    listener: SubscribeListener<MessageSystemDetailsResponse>
): Disposable {
    // The detail lookup is keyed by message_id, not announcement_id as in
    // messageAnnouncementsDetails.
    val observable = RxHttp.get("/api/message/system_message_detail")
        .add("message_id", messageId)
        .asClass(MessageSystemDetailsResponse::class.java)
    return subscribe(observable, listener)
}

fun messageSystemRead(
    act: String, messageId: String, listener: SubscribeListener<HttpServiceData>
): Disposable {
    // Mirrors messageAnnouncementsRead for system messages, sending act and message_id to
    // /api/message/message_read.
    val observable = RxHttp.get("/api/message/message_read")
        .add("act", act)
        .add("message_id", messageId)
        .asClass(HttpServiceData::class.java)
    return subscribe(observable, listener)
}

fun messageLike(
    page: String, limit: String, listener: SubscribeListener<MessageLikeResponse>
): Disposable {
    // The like, comment and reply lists all take page and limit, and each parses into its own
    // response class.
    val observable = RxHttp.get("/api/message/like_messages")
        .add("page", page)
        .add("limit", limit)
        .asClass(MessageLikeResponse::class.java)
    return subscribe(observable, listener)
}

fun messageComment(
    page: String, limit: String, listener: SubscribeListener<MessageCommentResponse>
): Disposable {
    val observable = RxHttp.get("/api/message/comment_messages")
        .add("page", page)
        .add("limit", limit)
        .asClass(MessageCommentResponse::class.java)
    return subscribe(observable, listener)
}

fun messageReply(
    page: String, limit: String, listener: SubscribeListener<MessageReplyResponse>
): Disposable {
    val observable = RxHttp.get("/api/message/reply_messages")
        .add("page", page)
        .add("limit", limit)
        .asClass(MessageReplyResponse::class.java)
    return subscribe(observable, listener)
}

fun messageChatIndex(listener: SubscribeListener<ChatIndexResponse>): Disposable {
    // Chat requests use the /api/chat path rather than /api/message, and the index takes no
    // parameters.
    val observable = RxHttp.get("/api/chat/index").asClass(ChatIndexResponse::class.java)
    return subscribe(observable, listener)
}

fun messageChatList(
    userId: String, listener: SubscribeListener<ChatListResponse>
): Disposable {
    // user_id is the only query value, and the body is parsed into ChatListResponse.
    val observable = RxHttp.get("/api/chat/message_list")
        .add("user_id", userId)
        .asClass(ChatListResponse::class.java)
    return subscribe(observable, listener)
}
