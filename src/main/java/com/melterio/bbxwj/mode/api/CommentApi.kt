/*
 * Wraps the comment endpoints as functions. Each one builds an RxHttp request, parses the body
 * into a response class, and passes it with the listener to subscribe; the returned Disposable
 * lets the caller cancel the request. All parameters are strings and are sent as query or form
 * fields. commentSubmit alone builds its fields at run time from an object instead of listing
 * them.
 */
package com.melterio.bbxwj.mode.api

import com.blankj.utilcode.util.GsonUtils
import com.melterio.bbxwj.entity.CommentChildResponse
import com.melterio.bbxwj.entity.CommentGreatResponse
import com.melterio.bbxwj.entity.CommentGroupResponse
import com.melterio.bbxwj.entity.CommentSubmitResponse
import com.melterio.bbxwj.entity.VideoShareResponse
import com.melterio.bbxwj.popup.VideoDiscussPopup
import com.module.lemlin.mode.SubscribeListener
import com.module.lemlin.rxhttp.subscribe

import io.reactivex.rxjava3.core.Observable
import io.reactivex.rxjava3.disposables.Disposable

import rxhttp.RxHttp

/**
 * 评论列表
 */
fun commentList(videoId: String, page: String, limit: String, listener: SubscribeListener<CommentGroupResponse>): Disposable {
    // GET with paging: page and limit are passed through unchanged.
    return subscribe(
        RxHttp.get("/api/comment/list")
            .add("video_id", videoId)
            .add("page", page)
            .add("limit", limit)
            .asClass(CommentGroupResponse::class.java), listener
    )
}

/**
 * 评论更多列表
 * @param baseCommentId
 */
fun commentChildList(baseCommentId: String, listener: SubscribeListener<CommentChildResponse>): Disposable {
    return subscribe(
        RxHttp.get("/api/comment/child_list")
            .add("base_comment_id", baseCommentId)
            .asClass(CommentChildResponse::class.java), listener
    )
}

/**
 * 点赞评论
 * @param commentId
 */
fun commentLike(commentId: String, listener: SubscribeListener<CommentGreatResponse>): Disposable {
    // Like and unlike post the same comment_id field to separate paths and parse to the same
    // response type.
    return subscribe(
        RxHttp.postForm("/api/comment/like")
            .add("comment_id", commentId)
            .asClass(CommentGreatResponse::class.java), listener
    )
}

/**
 * 取消点赞评论
 * @param commentId
 */
fun commentUnLike(commentId: String, listener: SubscribeListener<CommentGreatResponse>): Disposable {
    return subscribe(
        RxHttp.postForm("/api/comment/unlike")
            .add("comment_id", commentId)
            .asClass(CommentGreatResponse::class.java), listener
    )
}

/**
 * 提交评论
 */
fun commentSubmit(content: VideoDiscussPopup.Content, listener: SubscribeListener<CommentSubmitResponse>): Disposable {
    return subscribe(
        Observable.just(content).flatMap {
            // A round trip through Gson turns the object's serialized field names into map keys,
            // which then become the form field names.
            val fields = GsonUtils.fromJson(GsonUtils.toJson(content), Map::class.java) as Map<String, String>
            val param = linkedMapOf<String, String>()
            // Fields that are null are left out of the form, and linkedMapOf keeps the keys in the
            // order Gson produced them.
            fields.forEach { (key, value) -> value?.run { param[key] = this } }
            Observable.just(param)
        }.flatMap { RxHttp.postForm("/api/comment/submit")
            .addAll(it).asClass(CommentSubmitResponse::class.java) }
        , listener
    )
}

/**
 * 分享地址
 * @param type
 * @param id
 */
fun commentShare(type: String, id: String, listener: SubscribeListener<VideoShareResponse>): Disposable {
    // GET /api/common/share with the type and id passed through unchanged.
    return subscribe(
        RxHttp.get("/api/common/share")
            .add("type", type)
            .add("id", id)
            .asClass(VideoShareResponse::class.java), listener
    )
}
