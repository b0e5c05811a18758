/*
 * Wraps each video endpoint of the server API in a top-level function that builds an RxHttp
 * request, parses the reply into a given response class and hands that observable, with the
 * caller's listener, to subscribe, returning its Disposable. GET calls send query parameters and
 * POST calls send form fields. The two feed lists also attach a device number read from
 * SPStaticUtils storage under KEY_NAME_UUID_IMEI. Publishing and editing take a VideoRequest,
 * flatten it through Gson into a map and drop null entries before posting.
 */
package com.melterio.bbxwj.mode.api

import com.blankj.utilcode.util.GsonUtils
import com.blankj.utilcode.util.SPStaticUtils
import com.melterio.bbxwj.app.KEY_NAME_UUID_IMEI
import com.melterio.bbxwj.entity.VideoCateListResponse
import com.melterio.bbxwj.entity.VideoCateSetResponse
import com.melterio.bbxwj.entity.VideoDetailsResponse
import com.melterio.bbxwj.entity.VideoLikeResponse
import com.melterio.bbxwj.entity.VideoListResponse
import com.melterio.bbxwj.entity.VideoRequest
import com.module.lemlin.mode.SubscribeListener
import com.module.lemlin.rxhttp.HttpServiceData
import com.module.lemlin.rxhttp.subscribe
import io.reactivex.rxjava3.core.Observable
import io.reactivex.rxjava3.disposables.Disposable
import rxhttp.RxHttp

/**
 * 视频首页列表
 */
fun videoIndex(limit: String, cateId: String, listener: SubscribeListener<VideoListResponse>): Disposable {
    // The device number is read at call time, so each request carries whatever value is stored at
    // that moment. limit and cate_id are passed as the strings given, with no parsing or range
    // check.
    return subscribe(
        RxHttp.get("/api/video/index")
            .add("device_no", SPStaticUtils.getString(KEY_NAME_UUID_IMEI))
            .add("limit", limit)
            .add("cate_id", cateId)
            .asClass(VideoListResponse::class.java),
        listener
    )
}

/**
 * 分类列表
 * @param listener SubscribeListener<VideoCateListResponse>
 * @return Disposable
 */
fun videoCateList(listener: SubscribeListener<VideoCateListResponse>): Disposable {
    // Takes no parameters, and the whole category list comes back as VideoCateListResponse.
    return subscribe(
        RxHttp.get("/api/video/cate_list")
            .asClass(VideoCateListResponse::class.java),
        listener
    )
}

/**
 * 默认分类列表
 * @param listener SubscribeListener<VideoCateListResponse>
 * @return Disposable
 */
fun videoDefaultCateList(listener: SubscribeListener<VideoCateListResponse>): Disposable {
    // Returns the same response type as videoCateList, so one listener type can handle both the
    // user's category list and the default one.
    return subscribe(
        RxHttp.get("/api/video/default_cate_list")
            .asClass(VideoCateListResponse::class.java),
        listener
    )
}

/**
 * 设置分类
 * @param cateIds 分类ids
 * @param listener SubscribeListener<VideoCateSetResponse>
 * @return Disposable
 */
fun videoSetCate(cateIds: String, listener: SubscribeListener<VideoCateSetResponse>): Disposable {
    // cateIds is sent as a single form field, so several ids must already be joined into one
    // string by the caller.
    return subscribe(
        RxHttp.postForm("/api/video/set_cate")
            .add("cate_ids", cateIds)
            .asClass(VideoCateSetResponse::class.java),
        listener
    )
}

/**
 * 发布视频
 * 请求对象转为表单参数，空值字段不提交
 * @param video 发布视频信息-[VideoRequest]
 * @param listener SubscribeListener<HttpServiceData>
 * @return Disposable
 */
fun videoAdd(
    video: VideoRequest,
    listener: SubscribeListener<HttpServiceData>
): Disposable {
    // The form map is built inside the stream rather than before it, so the JSON conversion runs
    // only once subscribe subscribes. A failure in that conversion then arrives as a stream error
    // instead of being thrown to the caller.
    return subscribe(
        Observable.just(video).flatMap {
            // Serializes the request to JSON and reads it back as a generic map, so each property
            // becomes a form field named by its JSON key. filterValues keeps only non-null
            // entries, so an unset property is left out of the form entirely. For example, a
            // request with two properties set and the rest null posts just those two fields.
            Observable.just(GsonUtils.fromJson<Map<String, Any?>>(
                GsonUtils.toJson(video), Map::class.java
            ).filterValues { u ->
                u != null
            })
        }.flatMap { params ->
            RxHttp.postForm("/api/video/add")
                .addAll(params)
                .asClass(HttpServiceData::class.java)
        },
        listener
    )
}

/**
 * 视频详情统计浏览量
 * @param videoId 视频ID
 * @param listener SubscribeListener<HttpServiceData>
 * @return Disposable
 */
fun videoView(
    videoId: String,
    listener: SubscribeListener<HttpServiceData>
): Disposable {
    // Reports one view of the video, identified only by video_id. The reply is parsed into the
    // generic HttpServiceData rather than a video-specific class.
    return subscribe(
        RxHttp.postForm("/api/video/view")
            .add("video_id", videoId)
            .asClass(HttpServiceData::class.java),
        listener
    )
}

/**
 * 点赞
 * @param videoId 视频ID
 * @param listener SubscribeListener<VideoLikeResponse>
 * @return Disposable
 */
fun videoLike(
    videoId: String,
    listener: SubscribeListener<VideoLikeResponse>
): Disposable {
    // Like and unlike both parse into VideoLikeResponse, so a caller can update the like state
    // with one handler type for either action.
    return subscribe(
        RxHttp.postForm("/api/video/like")
            .add("video_id", videoId)
            .asClass(VideoLikeResponse::class.java),
        listener
    )
}

/**
 * 取消点赞
 * @param videoId 视频ID
 * @param listener SubscribeListener<VideoLikeResponse>
 * @return Disposable
 */
fun videoUnLike(
    videoId: String,
    listener: SubscribeListener<VideoLikeResponse>
): Disposable {
    // Mirrors videoLike: the same video_id form field and the same VideoLikeResponse type, posted
    // to the unlike path.
    return subscribe(
        RxHttp.postForm("api/video/unlike")
            .add("video_id", videoId)
            .asClass(VideoLikeResponse::class.java),
        listener
    )
}

/**
 * 分享
 * @param videoId 视频ID
 * @param listener SubscribeListener<HttpServiceData>
 * @return Disposable
 */
fun videoShares(
    videoId: String,
    listener: SubscribeListener<HttpServiceData>
): Disposable {
    // Records a share for video_id; no other field is sent.
    return subscribe(
        RxHttp.postForm("/api/video/shares")
            .add("video_id", videoId)
            .asClass(HttpServiceData::class.java),
        listener
    )
}

/**
 * 视频招商报名
 * @param mobile 手机号码
 * @param videoId 视频ID
 * @param listener SubscribeListener<HttpServiceData>
 * @return Disposable
 */
fun videoAdvertisingSignUp(
    mobile: String,
    videoId: String,
    listener: SubscribeListener<HttpServiceData>,
): Disposable {
    // Sends the phone number unchanged alongside the video id. No format check is done here, so
    // any validation has to happen before the call.
    return subscribe(
        RxHttp.postForm("/api/video/advertising_sign_up")
            .add("mobile", mobile)
            .add("video_id", videoId)
            .asClass(HttpServiceData::class.java),
        listener
    )
}

/**
 * 编辑视频
 * 请求对象转为表单参数，空值字段不提交
 * @param video 编辑视频信息-[VideoRequest]
 * @param listener SubscribeListener<HttpServiceData>
 * @return Disposable
 */
fun videoEdit(
    video: VideoRequest,
    listener: SubscribeListener<HttpServiceData>
): Disposable {
    // Uses the same null-dropping form conversion as videoAdd, posted to the edit path. Because
    // nulls are dropped, a property left null stays out of the form, and this function offers no
    // way to send an explicit null.
    return subscribe(
        Observable.just(video).flatMap {
            Observable.just(GsonUtils.fromJson<Map<String, Any?>>(
                GsonUtils.toJson(video), Map::class.java
            ).filterValues { u ->
                u != null
            })
        }.flatMap { params ->
            RxHttp.postForm("/api/video/edit")
                .addAll(params)
                .asClass(HttpServiceData::class.java)
        },
        listener
    )
}

/**
 * 删除视频
 * @param videoIds 多个视频ID(逗号分割)
 * @param listener SubscribeListener<HttpServiceData>
 * @return Disposable
 */
fun videoDelete(
    videoIds: String,
    listener: SubscribeListener<HttpServiceData>
): Disposable {
    // Several videos can be removed in one request by joining their ids with commas in videoIds,
    // for example "12,15,20", which is sent as one field.
    return subscribe(
        RxHttp.postForm("/api/video/delete")
            .add("video_ids", videoIds)
            .asClass(HttpServiceData::class.java),
        listener
    )
}

/**
 * 视频详情
 * @param videoId 视频ID
 * @param listener SubscribeListener<VideoDetailsResponse>
 * @return Disposable
 */
fun videoDetail(
    videoId: String,
    listener: SubscribeListener<VideoDetailsResponse>
): Disposable {
    // Fetches one video by id as a GET query. Unlike the feed calls, it sends no device number.
    return subscribe(
        RxHttp.get("/api/video/detail")
            .add("video_id", videoId)
            .asClass(VideoDetailsResponse::class.java),
        listener
    )
}

/**
 * 同城视频列表
 * @param city  城市
 * @param page 页码
 * @param limit  每页数量
 * @param listener SubscribeListener<VideoListResponse>
 * @return Disposable
 */
fun videoSameCityList(
    city: String,
    page: String,
    limit: String,
    listener: SubscribeListener<VideoListResponse>
): Disposable {
    // page and limit go through as the strings given. The device number is attached as in
    // videoIndex and read afresh on every call.
    return subscribe(
        RxHttp.get("/api/video/same_city_list")
            .add("device_no", SPStaticUtils.getString(KEY_NAME_UUID_IMEI))
            .add("city", city)
            .add("page", page)
            .add("limit", limit)
            .asClass(VideoListResponse::class.java),
        listener
    )
}
