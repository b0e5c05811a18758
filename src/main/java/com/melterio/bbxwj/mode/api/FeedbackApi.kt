/*
 * Wraps the feedback endpoints. One fetches the list of types, and the other posts a chosen type
 * with text. Both subscribe the request with the caller's listener and return its Disposable.
 */
package com.melterio.bbxwj.mode.api

import com.melterio.bbxwj.entity.FeedbackTypeResponse
import com.module.lemlin.mode.SubscribeListener
import com.module.lemlin.rxhttp.HttpServiceData
import com.module.lemlin.rxhttp.subscribe

import io.reactivex.rxjava3.disposables.Disposable

import rxhttp.RxHttp

/**
 * 意见反馈 - 反馈类型
 */
fun feedbackTypeList(listener: SubscribeListener<FeedbackTypeResponse>): Disposable {
    return subscribe(RxHttp.get("/api/feedback/type_list").asClass(FeedbackTypeResponse::class.java), listener)
}

/**
 * 意见反馈 - 提交
 * @param typeId
 * @param content
 */
fun feedbackSubmit(typeId: String, content: String, listener: SubscribeListener<HttpServiceData>): Disposable {
    return subscribe(
        RxHttp.postForm("/api/feedback/submit")
            .add("type", typeId)
            .add("content", content)
            .asClass(HttpServiceData::class.java), listener
    )
}
