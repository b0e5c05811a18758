/*
 * Turns user-related screen actions into network calls from the api package and exposes the
 * results through MutableLiveData fields that the UI observes. Each network method wraps its
 * LiveData in a ViewModelSubscribe and adds the returned disposable to the container from
 * BaseViewModel's getDispose(). The paged list methods share one page and limit pair. A call that
 * is not a load-more resets page to 1, and a success flags loadMore when page is above 1 and then
 * advances page. Follow and unfollow refresh the target user's info and broadcast a UserIsFollow
 * event over EventBus.
 */
package com.melterio.bbxwj.mode.vm

import android.app.Application

import androidx.lifecycle.MutableLiveData

import com.blankj.utilcode.util.ToastUtils
import com.melterio.bbxwj.entity.UploadResponse
import com.melterio.bbxwj.entity.UserAttentionResponse
import com.melterio.bbxwj.entity.UserInfoResponse
import com.melterio.bbxwj.entity.UserIsFollow
import com.melterio.bbxwj.entity.UserMeResponse
import com.melterio.bbxwj.entity.UserRequest
import com.melterio.bbxwj.entity.UserSmsResponse
import com.melterio.bbxwj.entity.UserStatResponse
import com.melterio.bbxwj.entity.VideoDraftResponse
import com.melterio.bbxwj.entity.VideoLikesResponse
import com.melterio.bbxwj.entity.VideoWorksResponse
import com.melterio.bbxwj.mode.api.userCertificate
import com.melterio.bbxwj.mode.api.userFansList
import com.melterio.bbxwj.mode.api.userFollow
import com.melterio.bbxwj.mode.api.userFollowList
import com.melterio.bbxwj.mode.api.userInfo
import com.melterio.bbxwj.mode.api.userLikeVideos
import com.melterio.bbxwj.mode.api.userMe
import com.melterio.bbxwj.mode.api.userMutualFollowList
import com.melterio.bbxwj.mode.api.userMyVideos
import com.melterio.bbxwj.mode.api.userPrivateDraftVideos
import com.melterio.bbxwj.mode.api.userProfile
import com.melterio.bbxwj.mode.api.userSetPwd
import com.melterio.bbxwj.mode.api.userSmsSend
import com.melterio.bbxwj.mode.api.userStat
import com.melterio.bbxwj.mode.api.userUnFollow
import com.melterio.bbxwj.mode.api.userVideos
import com.melterio.bbxwj.mode.api.videoDelete
import com.melterio.bbxwj.mode.manager.UploadProgress
import com.melterio.bbxwj.mode.manager.commonUpload
import com.module.lemlin.base.BaseViewModel
import com.module.lemlin.mode.ViewModelSubscribe
import com.module.lemlin.rxhttp.HttpServiceData
import com.module.lemlin.rxhttp.HttpServiceResponse
import com.module.lemlin.rxhttp.getCode
import com.module.lemlin.rxhttp.getMsg

import org.greenrobot.eventbus.EventBus

import java.io.File

import rxhttp.wrapper.entity.Progress

class UserViewModel(application: Application) : BaseViewModel(application) {

    /**
     * Holds only the final upload result. Byte progress for the same upload goes to
     * progressLiveData instead.
     */
    val uploadLiveData = MutableLiveData<HttpServiceResponse<UploadResponse>>()

    fun commonUpload(path: String) {
        // postValue is used because upload progress can arrive off the main thread. Only the
        // latest Progress survives if several arrive before the main thread runs.
        val progress = object : UploadProgress {
            override fun onProgress(progress: Progress) {
                progressLiveData.postValue(progress)
            }
        }
        val disposable =
            commonUpload(File(path), progress, ViewModelSubscribe(uploadLiveData))
        // run binds the disposable as this, so it is added to the shared container and tracked
        // with the view model.
        disposable.run { getDispose().add(this) }
    }

    /**
     * Declared below commonUpload but initialised at construction, so it exists before any upload
     * can report progress.
     */
    val progressLiveData = MutableLiveData<Progress>()

    /**
     * 获取用户信息
     */
    val userMeLiveData = MutableLiveData<HttpServiceResponse<UserMeResponse>>()

    fun userMe() {
        val disposable =
            userMe(ViewModelSubscribe(userMeLiveData))
        disposable.run { getDispose().add(this) }
    }

    /**
     * 视频草稿列表
     */
    val videoDraftLiveData = MutableLiveData<HttpServiceResponse<VideoDraftResponse>>()

    /**
     * 用户信息
     */
    val userInfoLiveData = MutableLiveData<HttpServiceResponse<UserInfoResponse>>()

    /**
     * Also called after a follow or unfollow succeeds, so observers of userInfoLiveData see the
     * updated relationship.
     */
    fun userInfo(userId: Int) {
        val disposable =
            userInfo(userId.toString(), ViewModelSubscribe(userInfoLiveData))
        disposable.run { getDispose().add(this) }
    }

    /**
     * 发送短信
     */
    val userSmsLiveData = MutableLiveData<HttpServiceResponse<UserSmsResponse>>()

    fun userSmsSend(mobile: String, event: String) {
        val disposable = userSmsSend(mobile, event, object : ViewModelSubscribe<UserSmsResponse>(
            userSmsLiveData
        ) {
            // The mobile number is written into resp.data before super.onSuccess posts it, so the
            // observer knows which number the code was sent to.
            override fun onSuccess(resp: UserSmsResponse) {
                resp.data = mobile
                super.onSuccess(resp)
            }
        })
        disposable.run { getDispose().add(this) }
    }

    /**
     * 设置密码
     */
    val userSetPwdLiveData = MutableLiveData<HttpServiceResponse<HttpServiceData>>()

    /**
     * No local check that password equals confirmPassword. All three values go to the request as
     * given.
     */
    fun userSetPwd(
        smsCode: String,
        password: String,
        confirmPassword: String
    ) {
        val disposable = userSetPwd(
            smsCode,
            password,
            confirmPassword,
            ViewModelSubscribe(userSetPwdLiveData)
        )
        disposable.run { getDispose().add(this) }
    }


    /**
     * 分页页码与每页条数，各列表共用
     */
    var page: Int = 1
    /**
     * Shared by every paged list below. Example: userMyVideos(1) sets page to 1, and on success
     * loadMore is false and page becomes 2. userMyVideos(1, true) then requests page 2, gets
     * loadMore true, and page becomes 3. A load-more after switching lists continues the other
     * list's count, because only a non-load-more call resets it.
     */
    var limit: Int = 20

    fun userMyVideos(status: Int, isLoadMore: Boolean = false) {
        val vm = object : ViewModelSubscribe<VideoDraftResponse>(videoDraftLiveData) {
            // page is read when the response arrives, not when the request is built. It matches
            // the requested page unless another paged call changed page in between.
            override fun onSuccess(resp: VideoDraftResponse) {
                resp.loadMore = page > 1
                super.onSuccess(resp)
                // page advances only on success, so a failed load-more asks for the same page
                // again next time.
                page++
            }
        }
        if (!isLoadMore) {
            page = 1
        }
        val disposable =
            userMyVideos(status.toString(), page.toString(), limit.toString(), vm)
        disposable.run { getDispose().add(this) }
    }

    /**
     * Posts into the same videoDraftLiveData as userMyVideos and uses the same shared counter, so
     * observers cannot tell the two sources apart by channel.
     */
    fun userPrivateDraftVideos(password: String, isLoadMore: Boolean = false) {
        val vm = object : ViewModelSubscribe<VideoDraftResponse>(videoDraftLiveData) {
            override fun onSuccess(resp: VideoDraftResponse) {
                resp.loadMore = page > 1
                super.onSuccess(resp)
                page++
            }
        }
        if (!isLoadMore) {
            page = 1
        }
        val disposable =
            userPrivateDraftVideos(password, page.toString(), limit.toString(), vm)
        disposable.run { getDispose().add(this) }
    }

    /**
     * 暂存密码
     */
    fun setPasswordSaveInterim(pwd: String) {
        // The password is kept only in this LiveData. postValue lets any thread set it, and a
        // later value replaces an earlier one.
        passwordLiveData.postValue(pwd)
    }

    val passwordLiveData = MutableLiveData<String>()

    /**
     * 视频删除
     */
    val videoDeleteLiveData = MutableLiveData<HttpServiceResponse<HttpServiceData>>()

    /**
     * videoIds is passed through unchanged as one string. No splitting or validation happens here.
     */
    fun videoDelete(videoIds: String) {
        val disposable = videoDelete(videoIds, ViewModelSubscribe(videoDeleteLiveData))
        disposable.run { getDispose().add(this) }
    }

    /**
     * 用户信息编辑
     */
    val userProfileLiveData = MutableLiveData<HttpServiceResponse<HttpServiceData>>()

    fun userProfile(userRequest: UserRequest) {
        val disposable = userProfile(userRequest, ViewModelSubscribe(userProfileLiveData))
        disposable.run { getDispose().add(this) }
    }

    /**
     * 关注
     */
    fun userFollow(userId: Int) {
        // The throwaway MutableLiveData has no observer, so all reactions live in the overridden
        // callbacks below.
        val disposable = userFollow(
            userId.toString(),
            object : ViewModelSubscribe<HttpServiceData>(MutableLiveData()) {
                override fun onSuccess(resp: HttpServiceData) {
                    super.onSuccess(resp)
                    userInfo(userId)
                    // Status 1 marks a follow. Other screens listening on EventBus learn of the
                    // change without sharing this view model.
                    EventBus.getDefault().post(UserIsFollow(userId, 1))
                }

                override fun onFailure(throwable: Throwable) {
                    super.onFailure(throwable)
                    // A 401 code gets no toast here. Every other failure shows the message
                    // extracted by getMsg.
                    if (getCode(throwable) != 401) {
                        ToastUtils.showShort(getMsg(throwable))
                    }
                }
            })
        disposable.run { getDispose().add(this) }
    }

    /**
     * 取关
     */
    fun userUnFollow(userId: Int) {
        // Mirrors userFollow, with the event posted using status 0 to mark the unfollow.
        val disposable = userUnFollow(
            userId.toString(),
            object : ViewModelSubscribe<HttpServiceData>(MutableLiveData()) {
                override fun onSuccess(resp: HttpServiceData) {
                    super.onSuccess(resp)
                    userInfo(userId)
                    EventBus.getDefault().post(UserIsFollow(userId, 0))
                }

                override fun onFailure(throwable: Throwable) {
                    super.onFailure(throwable)
                    if (getCode(throwable) != 401) {
                        ToastUtils.showShort(getMsg(throwable))
                    }
                }
            })
        disposable.run { getDispose().add(this) }
    }

    /**
     * 用户作品视频列表
     */
    val videoWorksLiveData = MutableLiveData<HttpServiceResponse<VideoWorksResponse>>()

    /**
     * 用户作品视频列表
     */
    fun userVideos(userId: Int, isLoadMore: Boolean = false) {
        // The same paging rule as userMyVideos, keyed by the viewed user's id and posting to
        // videoWorksLiveData.
        val vm = object : ViewModelSubscribe<VideoWorksResponse>(videoWorksLiveData) {
            override fun onSuccess(resp: VideoWorksResponse) {
                resp.loadMore = page > 1
                super.onSuccess(resp)
                page++
            }
        }
        if (!isLoadMore) {
            page = 1
        }
        val disposable = userVideos(userId.toString(), page.toString(), limit.toString(), vm)
        disposable.run { getDispose().add(this) }
    }

    /**
     * 用户喜欢视频列表
     */
    val videoLikesLiveData = MutableLiveData<HttpServiceResponse<VideoLikesResponse>>()

    /**
     * 用户喜欢视频列表
     */
    fun userLikeVideos(userId: Int, isLoadMore: Boolean = false) {
        // The same paging rule, posting the user's liked videos to videoLikesLiveData.
        val vm = object : ViewModelSubscribe<VideoLikesResponse>(videoLikesLiveData) {
            override fun onSuccess(resp: VideoLikesResponse) {
                resp.loadMore = page > 1
                super.onSuccess(resp)
                page++
            }
        }
        if (!isLoadMore) {
            page = 1
        }
        val disposable = userLikeVideos(userId.toString(), page.toString(), limit.toString(), vm)
        disposable.run { getDispose().add(this) }
    }

    /**
     * 我的关注列表
     */
    val userAttentionLiveData = MutableLiveData<HttpServiceResponse<UserAttentionResponse>>()

    fun userFollowList(isLoadMore: Boolean = false) {
        // The follow, fans and mutual lists all post to userAttentionLiveData. Only userAttention
        // tags responses with a status that tells them apart.
        val vm = object : ViewModelSubscribe<UserAttentionResponse>(userAttentionLiveData) {
            override fun onSuccess(resp: UserAttentionResponse) {
                resp.loadMore = page > 1
                super.onSuccess(resp)
                page++
            }
        }
        if (!isLoadMore) {
            page = 1
        }
        val disposable = userFollowList(page.toString(), limit.toString(), vm)
        disposable.run { getDispose().add(this) }
    }

    /**
     * 我的粉丝列表
     */
    fun userFansList(isLoadMore: Boolean = false) {
        // Shares both the LiveData and the page counter with the follow list.
        val vm = object : ViewModelSubscribe<UserAttentionResponse>(userAttentionLiveData) {
            override fun onSuccess(resp: UserAttentionResponse) {
                resp.loadMore = page > 1
                super.onSuccess(resp)
                page++
            }
        }
        if (!isLoadMore) {
            page = 1
        }
        val disposable = userFansList(page.toString(), limit.toString(), vm)
        disposable.run { getDispose().add(this) }
    }

    /**
     * The mutual-follow variant. It has the same shared LiveData and counter, and no status tag.
     */
    fun userMutualFollowList(isLoadMore: Boolean = false) {
        val vm = object : ViewModelSubscribe<UserAttentionResponse>(userAttentionLiveData) {
            override fun onSuccess(resp: UserAttentionResponse) {
                resp.loadMore = page > 1
                super.onSuccess(resp)
                page++
            }
        }
        if (!isLoadMore) {
            page = 1
        }
        val disposable = userMutualFollowList(page.toString(), limit.toString(), vm)
        disposable.run { getDispose().add(this) }
    }

    fun userAttention(status: Int, isLoadMore: Boolean = false) {
        // Before posting, resp.status records which list the response belongs to, so one observer
        // can route it.
        val vm = object : ViewModelSubscribe<UserAttentionResponse>(userAttentionLiveData) {
            override fun onSuccess(resp: UserAttentionResponse) {
                resp.loadMore = page > 1
                resp.status = status
                super.onSuccess(resp)
                page++
            }
        }
        if (!isLoadMore) {
            page = 1
        }
        // Status 0 requests the follow list and 1 the fans list. Any other value, such as 2 or -1,
        // falls to the mutual-follow list.
        val disposable = when (status) {
            0 -> {
                userFollowList(page.toString(), limit.toString(), vm)
            }
            1 -> {
                userFansList(page.toString(), limit.toString(), vm)
            }
            else -> {
                userMutualFollowList(page.toString(), limit.toString(), vm)
            }
        }
        disposable.run { getDispose().add(this) }
    }

    /**
     * 用户认证
     */
    val userCertificateLiveData = MutableLiveData<HttpServiceResponse<HttpServiceData>>()

    /**
     * The four strings are forwarded unchanged. The image arguments are plain strings, not files,
     * so no upload happens in this method.
     */
    fun userCertificate(
        name: String,
        identityNumber: String,
        idCardFrontImage: String,
        idCardBackImage: String
    ) {
        val disposable =
            userCertificate(
                name,
                identityNumber,
                idCardFrontImage,
                idCardBackImage,
                ViewModelSubscribe(userCertificateLiveData)
            )
        disposable.run { getDispose().add(this) }
    }

    /**
     * 用户统计数据
     */
    val userStatLiveData = MutableLiveData<HttpServiceResponse<UserStatResponse>>()

    /**
     * Takes no arguments. Each call issues a fresh request whose result replaces the previous
     * value in userStatLiveData.
     */
    fun userStat() {
        val disposable = userStat(ViewModelSubscribe(userStatLiveData))
        disposable.run { getDispose().add(this) }
    }

}
