/*
 * Wraps the app's user endpoints as top-level functions. Each one builds a single RxHttp request,
 * parses the body into a response class and hands the stream to the shared subscribe(listener)
 * helper, returning the Disposable so the caller can cancel it. Login is the one chained flow: the
 * token from the login response is written to SPStaticUtils under TOKEN, then user() fetches the
 * profile and caches it under USER_INFO_ME. userMe reuses that same user() stream, so every
 * profile fetch refreshes the cache. userProfile turns a UserRequest into form fields before
 * posting.
 */
package com.melterio.bbxwj.mode.api

import com.blankj.utilcode.util.GsonUtils
import com.blankj.utilcode.util.SPStaticUtils
import com.melterio.bbxwj.app.TOKEN
import com.melterio.bbxwj.app.USER_INFO_ME
import com.melterio.bbxwj.entity.UserAttentionResponse
import com.melterio.bbxwj.entity.UserInfoResponse
import com.melterio.bbxwj.entity.UserLoginResponse
import com.melterio.bbxwj.entity.UserMeResponse
import com.melterio.bbxwj.entity.UserRequest
import com.melterio.bbxwj.entity.UserSmsResponse
import com.melterio.bbxwj.entity.UserStatResponse
import com.melterio.bbxwj.entity.VideoDraftResponse
import com.melterio.bbxwj.entity.VideoLikesResponse
import com.melterio.bbxwj.entity.VideoWorksResponse
import com.module.lemlin.mode.SubscribeListener
import com.module.lemlin.rxhttp.CustomException
import com.module.lemlin.rxhttp.HttpServiceData
import com.module.lemlin.rxhttp.subscribe

import io.reactivex.rxjava3.core.Observable
import io.reactivex.rxjava3.disposables.Disposable

import rxhttp.RxHttp
import rxhttp.RxHttpFormParam
import rxhttp.RxHttpNoBodyParam

//短信验证码发送
fun userSmsSend(mobile: String, event: String, listener: SubscribeListener<UserSmsResponse>): Disposable =
    RxHttp.postForm("/api/sms/send")
        .setAssemblyEnabled(false)
        .add("mobile", mobile)
        .add("event", event)
        .asClass<UserSmsResponse>()
        .subscribe(listener)

//用户登录
fun userLogin(mobile: String, smsCode: String, listener: SubscribeListener<UserMeResponse>): Disposable =
    RxHttp.postForm("/api/user/login")
        .setAssemblyEnabled(false)
        .add("mobile", mobile)
        .add("sms_code", smsCode)
        .asClass<UserLoginResponse>()
        .map {
            // The token is stored before the flatMap below runs, so it is already written when the
            // /api/user/me request is built. If login fails, nothing is stored and user() is never
            // called: a failed login ends here with the server's msg.
            if (it.code != 200 && it.code != 201) throw CustomException(it.code.toString(), it.msg)
            // Both 200 and 201 count as success, so a 201 response stores its token just as a 200
            // does, while code 401, for example, becomes CustomException("401", msg) on the line
            // above.
            SPStaticUtils.put(TOKEN, it.data.token)
            it
        }.flatMap {
            // The login response is dropped here, so the listener receives the UserMeResponse from
            // user(), and an error from user() reaches the same listener.
            user()
        }.subscribe(listener)

//用户自身个人信息
fun userMe(listener: SubscribeListener<UserMeResponse>): Disposable =
    user().subscribe(listener)

//获取当前用户信息并缓存到本地
fun user() = RxHttp.postForm("/api/user/me")
    .asClass<UserMeResponse>()
    .map {
        // Every emission overwrites the USER_INFO_ME cache with the JSON of data, whether it
        // comes from userLogin or userMe. Nothing is sent or cached until the returned Observable
        // is subscribed.
        SPStaticUtils.put(USER_INFO_ME, GsonUtils.toJson(it.data))
        // Returning the response unchanged means callers see exactly what was cached.
        it
    }

//用户基础信息
fun userInfo(userId: String, listener: SubscribeListener<UserInfoResponse>): Disposable =
    RxHttp.get("/api/user/info")
        .add("user_id", userId)
        .asClass<UserInfoResponse>()
        .subscribe(listener)

//关注
fun userFollow(userId: String, listener: SubscribeListener<HttpServiceData>): Disposable =
    RxHttp.postForm("/api/user/follow")
        .add("user_id", userId)
        .asClass<HttpServiceData>()
        .subscribe(listener)

//取消关注
fun userUnFollow(userId: String, listener: SubscribeListener<HttpServiceData>): Disposable =
    RxHttp.postForm("/api/user/unfollow")
        .add("user_id", userId)
        .asClass<HttpServiceData>()
        .subscribe(listener)

//关注列表
fun userFollowList(
    page: String,
    limit: String,
    listener: SubscribeListener<UserAttentionResponse>
): Disposable {
    // RxHttp.get sends these as query parameters, so page "2" and limit "20" give
    // /api/user/follow_list?page=2&limit=20. The values pass through unchecked.
    return RxHttp.get("/api/user/follow_list")
        .add("page", page)
        .add("limit", limit)
        .asClass<UserAttentionResponse>()
        .subscribe(listener)
}

//粉丝列表
fun userFansList(
    page: String,
    limit: String,
    listener: SubscribeListener<UserAttentionResponse>
): Disposable {
    // Same paging shape as userFollowList, with only the path differing. Follow, fans and mutual
    // lists all parse into UserAttentionResponse.
    return RxHttp.get("/api/user/fans_list")
        .add("page", page)
        .add("limit", limit)
        .asClass<UserAttentionResponse>()
        .subscribe(listener)
}

//互相关注列表
fun userMutualFollowList(
    page: String,
    limit: String,
    listener: SubscribeListener<UserAttentionResponse>
): Disposable {
    return RxHttp.get("/api/user/mutual_follow_list")
        .add("page", page)
        .add("limit", limit)
        .asClass<UserAttentionResponse>()
        .subscribe(listener)
}

//用户视频作品列表
fun userVideos(
    userId: String,
    page: String,
    limit: String,
    listener: SubscribeListener<VideoWorksResponse>
): Disposable {
    // user_id picks whose works are listed, and paging works as in userFollowList.
    return RxHttp.get("/api/user/videos")
        .add("user_id", userId)
        .add("page", page)
        .add("limit", limit)
        .asClass<VideoWorksResponse>()
        .subscribe(listener)
}

//用户喜欢的视频列表
fun userLikeVideos(
    userId: String,
    page: String,
    limit: String,
    listener: SubscribeListener<VideoLikesResponse>
): Disposable {
    return RxHttp.get("/api/user/like_videos")
        .add("user_id", userId)
        .add("page", page)
        .add("limit", limit)
        .asClass<VideoLikesResponse>()
        .subscribe(listener)
}

//我的视频列表
fun userMyVideos(
    status: String,
    page: String,
    limit: String,
    listener: SubscribeListener<VideoDraftResponse>
): Disposable {
    // status is forwarded as given next to the paging values, and no user_id is sent.
    return RxHttp.get("/api/user/my_videos")
        .add("status", status)
        .add("page", page)
        .add("limit", limit)
        .asClass<VideoDraftResponse>()
        .subscribe(listener)
}

//设置密码
fun userSetPwd(
    smsCode: String,
    password: String,
    confirmPassword: String,
    listener: SubscribeListener<HttpServiceData>
): Disposable {
    // Both password fields are posted as given, with no local comparison of the two.
    return RxHttp.postForm("/api/user/set_pwd")
        .add("sms_code", smsCode)
        .add("password", password)
        .add("confirm_password", confirmPassword)
        .asClass<HttpServiceData>()
        .subscribe(listener)
}

//获取私密草稿视频列表
fun userPrivateDraftVideos(
    password: String,
    page: String,
    limit: String,
    listener: SubscribeListener<VideoDraftResponse>
): Disposable {
    // The password is a query parameter here, so each page request has to carry it again.
    return RxHttp.get("/api/user/private_draft_videos")
        .add("password", password)
        .add("page", page)
        .add("limit", limit)
        .asClass<VideoDraftResponse>()
        .subscribe(listener)
}

//更新用户资料
fun userProfile(
    userRequest: UserRequest,
    listener: SubscribeListener<HttpServiceData>,
): Disposable {
    // Starting from just(userRequest) moves the Gson work inside the stream. A serialization error
    // then goes to the listener's error path instead of being thrown from userProfile.
    return Observable.just(userRequest)
        .flatMap {
            val json = GsonUtils.toJson(userRequest)
            // Parsing the JSON back into a raw Map gives one entry per serialized field, keyed by
            // its JSON name.
            val map = GsonUtils.fromJson<Map<String, String>>(
                json,
                Map::class.java
            )
            //只提交非空字段
            val params = mutableMapOf<String, String>()
            map.forEach { (key, value) ->
                if (value != null) {
                    // Only entries with a non-null value are kept, so fields left null in the
                    // UserRequest are not posted.
                    params[key] = value
                }
            }
            // The filtered map feeds the next flatMap, which posts every entry as a form field.
            Observable.just(params)
        }
        .flatMap { map ->
            RxHttp.postForm("/api/user/profile")
                .addAll(map)
                .asClass<HttpServiceData>()
        }.subscribe(listener)
}

//用户统计数据
fun userStat(
    listener: SubscribeListener<UserStatResponse>
): Disposable {
    // No parameters are added, so this posts an empty form.
    return RxHttp.postForm("/api/user/stat")
        .asClass<UserStatResponse>()
        .subscribe(listener)
}

//屏蔽
fun userShield(
    type: String,
    targetId: String,
    listener: SubscribeListener<HttpServiceData>
): Disposable {
    // type and target_id are forwarded unchanged, and their values are not checked locally.
    return RxHttp.postForm("/api/user/shield")
        .add("type", type)
        .add("target_id", targetId)
        .asClass<HttpServiceData>()
        .subscribe(listener)
}

//用户实名认证
fun userCertificate(
    name: String,
    identityNumber: String,
    idCardFrontImage: String,
    idCardBackImage: String,
    listener: SubscribeListener<HttpServiceData>
): Disposable {
    // The two image values are plain string form fields, not file parts.
    return RxHttp.postForm("/api/user/certificate")
        .add("name", name)
        .add("identity_number", identityNumber)
        .add("id_card_front_image", idCardFrontImage)
        .add("id_card_back_image", idCardBackImage)
        .asClass<HttpServiceData>()
        .subscribe(listener)
}
