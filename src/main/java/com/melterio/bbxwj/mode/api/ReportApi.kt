/*
 * Wraps the report endpoints: one GET that fetches the report types, and one form POST that
 * submits a report. Each request is parsed and passed to subscribe with the caller's listener.
 */
package com.melterio.bbxwj.mode.api

import com.melterio.bbxwj.entity.ReportTypeResponse
import com.module.lemlin.mode.SubscribeListener
import com.module.lemlin.rxhttp.HttpServiceData
import com.module.lemlin.rxhttp.subscribe
import io.reactivex.rxjava3.disposables.Disposable
import rxhttp.RxHttp

fun reportTypeList(listener: SubscribeListener<ReportTypeResponse>): Disposable {
    val observable = RxHttp.get("/api/report/type_list")
        .asClass(ReportTypeResponse::class.java)
    return subscribe(observable, listener)
}

fun reportSubmit(
    videoId: String,
    typeId: String,
    content: String,
    images: String,
    listener: SubscribeListener<HttpServiceData>,
): Disposable {
    // postForm sends the four values as form fields in the body rather than the query string, and
    // images travels as one string field.
    val observable = RxHttp.postForm("/api/report/submit")
        .add("video_id", videoId)
        .add("type_id", typeId)
        .add("content", content)
        .add("images", images)
        .asClass(HttpServiceData::class.java)
    return subscribe(observable, listener)
}
