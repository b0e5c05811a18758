/*
 * Wraps general endpoints (text, contact data, splash image, device report) with the same pattern:
 * build an RxHttp request, parse it into a response class and subscribe it with the caller's
 * listener. The returned Disposable cancels it. commonData is overloaded: the version without
 * parameters fetches contact data, while the four-parameter version calls the comment list path
 * and returns the raw HttpServiceData.
 */
package com.melterio.bbxwj.mode.api

import com.blankj.utilcode.util.SPStaticUtils
import com.melterio.bbxwj.app.KEY_NAME_UUID_IMEI
import com.melterio.bbxwj.entity.CommonPhoneResponse
import com.melterio.bbxwj.entity.CommonProtocolResponse
import com.melterio.bbxwj.entity.CommonSplashResponse
import com.module.lemlin.mode.SubscribeListener
import com.module.lemlin.rxhttp.HttpServiceData
import com.module.lemlin.rxhttp.subscribe

import io.reactivex.rxjava3.disposables.Disposable

import rxhttp.RxHttp

/**
 * 通用接口 - 说明文本
 * @param key
 */
fun commonText(key: String, listener: SubscribeListener<CommonProtocolResponse>): Disposable {
    return subscribe(
        RxHttp.get("/api/common/text")
            .add("key", key)
            .asClass(CommonProtocolResponse::class.java), listener
    )
}

/**
 * 联系我们
 */
fun commonData(listener: SubscribeListener<CommonPhoneResponse>): Disposable {
    return subscribe(RxHttp.get("/api/common/data").asClass(CommonPhoneResponse::class.java), listener)
}

/**
 * 评论列表
 * @param videoId
 */
fun commonData(videoId: String, page: String, limit: String, listener: SubscribeListener<HttpServiceData>): Disposable {
    // Same path and parameters as commentList, but the body is parsed only as HttpServiceData.
    return subscribe(
        RxHttp.get("/api/comment/list")
            .add("video_id", videoId)
            .add("page", page)
            .add("limit", limit)
            .asClass(HttpServiceData::class.java), listener
    )
}

/**
 * 开屏页图片
 */
fun commonSplash(listener: SubscribeListener<CommonSplashResponse>): Disposable {
    // The key is fixed, so callers cannot choose another image.
    return subscribe(
        RxHttp.get("/api/common/image")
            .add("key", "boot_page")
            .asClass(CommonSplashResponse::class.java), listener
    )
}

/**
 * 设备统计
 */
fun commonDevice(province: String, city: String, listener: SubscribeListener<HttpServiceData>): Disposable {
    return subscribe(
        RxHttp.get("/api/common/device")
            .add("device_no", SPStaticUtils.getString(KEY_NAME_UUID_IMEI))
            .add("province", province)
            .add("city", city)
            .asClass(HttpServiceData::class.java), listener
    )
}
