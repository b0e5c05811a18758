/*
 * Wraps the app's video, comment, follow, like, upload and share API calls for the screens that
 * observe it. Each call that starts a request passes a ViewModelSubscribe to an imported API
 * function and adds the returned disposable to dispose from BaseViewModel. Most results land in a
 * LiveData that the screen observes. Several subscribers copy caller context (type, position,
 * isLike, a category list) onto the response before handing it on, so one LiveData can serve
 * several actions. Follow and like results are not kept in a LiveData but posted on the default
 * EventBus. The page counter is shared by both video feeds, while comments keep their own counter,
 * and both counters advance only on success.
 */
package com.melterio.bbxwj.mode.vm

import android.app.Application

import androidx.lifecycle.MutableLiveData

import com.melterio.bbxwj.entity.CommentChildResponse
import com.melterio.bbxwj.entity.CommentGreatResponse
import com.melterio.bbxwj.entity.CommentGroupResponse
import com.melterio.bbxwj.entity.CommentSubmitResponse
import com.melterio.bbxwj.entity.UploadResponse
import com.melterio.bbxwj.entity.VideoCateList
import com.melterio.bbxwj.entity.VideoCateListResponse
import com.melterio.bbxwj.entity.VideoCateSetResponse
import com.melterio.bbxwj.entity.VideoDetailsResponse
import com.melterio.bbxwj.entity.VideoListResponse
import com.melterio.bbxwj.entity.VideoRequest
import com.melterio.bbxwj.entity.VideoShareResponse
import com.melterio.bbxwj.entity.UserIsFollow
import com.melterio.bbxwj.entity.VideoIsLike
import com.melterio.bbxwj.entity.VideoLikeResponse
import com.melterio.bbxwj.mode.api.commentChildList
import com.melterio.bbxwj.mode.api.commentLike
import com.melterio.bbxwj.mode.api.commentUnLike
import com.melterio.bbxwj.mode.api.commentSubmit
import com.melterio.bbxwj.mode.api.commentList
import com.melterio.bbxwj.mode.api.commentShare
import com.melterio.bbxwj.mode.api.videoIndex
import com.melterio.bbxwj.mode.api.videoDefaultCateList
import com.melterio.bbxwj.mode.api.videoCateList
import com.melterio.bbxwj.mode.api.videoSetCate
import com.melterio.bbxwj.mode.api.videoAdd
import com.melterio.bbxwj.mode.api.videoEdit
import com.melterio.bbxwj.mode.api.videoDetail
import com.melterio.bbxwj.mode.api.videoLike
import com.melterio.bbxwj.mode.api.videoUnLike
import com.melterio.bbxwj.mode.api.videoView
import com.melterio.bbxwj.mode.api.videoSameCityList
import com.melterio.bbxwj.mode.api.videoAdvertisingSignUp
import com.melterio.bbxwj.mode.api.userFollow
import com.melterio.bbxwj.mode.api.userShield
import com.melterio.bbxwj.mode.manager.commonUpload
import com.melterio.bbxwj.mode.manager.UploadProgress
import com.melterio.bbxwj.popup.VideoDiscussPopup
import com.blankj.utilcode.util.ToastUtils
import com.module.lemlin.base.BaseViewModel
import com.module.lemlin.mode.ViewModelSubscribe
import com.module.lemlin.rxhttp.HttpServiceData
import com.module.lemlin.rxhttp.HttpServiceResponse
import com.module.lemlin.rxhttp.getCode
import com.module.lemlin.rxhttp.getMsg

import java.io.File

import org.greenrobot.eventbus.EventBus

import rxhttp.wrapper.entity.Progress

class VideoViewModel(application: Application) : BaseViewModel(application) {

    /**
     * Receives upload results; progressLiveData beside it receives progress through postValue, so
     * the upload callback can update it from any thread.
     */
    val uploadLiveData = MutableLiveData<HttpServiceResponse<UploadResponse>>()
    val progressLiveData = MutableLiveData<Progress>()
    /**
     * 文件上传
     */
    fun commonUpload(path: String, type: UploadResponse.Type = UploadResponse.Type.FILE_NULL) {
        // An empty path returns before any request, so neither LiveData changes and observers get
        // no signal at all.
        if (path.isEmpty()) return
        // The arguments (File, UploadProgress, subscriber) don't match this member's (String,
        // Type) parameters, so this resolves to the imported upload function, not to a recursive
        // call.
        val disposable = commonUpload(
            File(path),
            object : UploadProgress {
                override fun onProgress(progress: Progress) {
                    progressLiveData.postValue(progress)
                }
            },
            object : ViewModelSubscribe<UploadResponse>(uploadLiveData) {
                override fun onSuccess(resp: UploadResponse) {
                    // type is never sent to the server; it is stamped on the response before
                    // super.onSuccess so the observer of uploadLiveData can tell which kind of
                    // upload finished.
                    resp.type = type
                    super.onSuccess(resp)
                }
            }
        )
        dispose.add(disposable)
    }

    /**
     * Page counter of the video feeds (videoIndex, videoSameCityList); a call that is not a
     * load-more call resets it to 1.
     */
    private var page = 1

    /**
     * Page counter of commentList, kept apart so that opening comments leaves the feed's next page.
     */
    private var commentPage = 1

    /**
     * Page size, sent as a string to both feeds and to commentList.
     */
    private var limit = 10

    /**
     * 视频列表
     */
    val videoListLiveData = MutableLiveData<HttpServiceResponse<VideoListResponse>>()

    /**
     * cateId is forwarded as a string exactly as given, including the default -2; only limit and
     * cateId go to the server.
     */
    fun videoIndex(cateId: Int = -2 ,isLoadMore: Boolean = false) {
        if (!isLoadMore) page = 1
        val disposable = videoIndex(
            limit.toString(),
            cateId.toString(),
            object : ViewModelSubscribe<VideoListResponse>(videoListLiveData) {
                override fun onSuccess(resp: VideoListResponse) {
                    // The flag is read before page++, so the first page reports false. Example:
                    // after a reset, page 1 gives false and page becomes 2; the next load-more
                    // call then gets true. The page is not sent: the feed is served by device_no.
                    resp.loadMore = page > 1
                    super.onSuccess(resp)
                    // Incremented only after a successful delivery, so a failed load-more leaves
                    // page unchanged and the next call reports the same loadMore value.
                    page++
                }
            }
        )
        dispose.add(disposable)
    }

    /**
     * 视频发布分类列表（默认）
     */
    val videoCateDefaultListLiveData = MutableLiveData<HttpServiceResponse<VideoCateListResponse>>()

    /**
     * Fetches the default category list for publishing into videoCateDefaultListLiveData.
     */
    fun videoDefaultCateList() {
        val disposable = videoDefaultCateList(
            ViewModelSubscribe(videoCateDefaultListLiveData)
        )
        dispose.add(disposable)
    }

    /**
     * 视频发布分类列表（全部）
     */
    val videoCateTotalListLiveData = MutableLiveData<HttpServiceResponse<VideoCateListResponse>>()

    /**
     * Fetches the full category list into its own LiveData, so the default and full lists never
     * overwrite each other.
     */
    fun videoCateTotalList() {
        val disposable = videoCateList(
            ViewModelSubscribe(videoCateTotalListLiveData)
        )
        dispose.add(disposable)
    }

    /**
     * 设置视频分类
     */
    val videoSetCateLiveData = MutableLiveData<HttpServiceResponse<VideoCateSetResponse>>()

    /**
     * Only cateIds is sent; videoCateList and type are attached to the response unchanged so the
     * observer knows which list and mode the result belongs to.
     */
    fun videoSetCate(cateIds: String, videoCateList: VideoCateList, type: Int) {
        val disposable = videoSetCate(
            cateIds,
            object : ViewModelSubscribe<VideoCateSetResponse>(videoSetCateLiveData) {
                override fun onSuccess(resp: VideoCateSetResponse) {
                    resp.videoCateList = videoCateList
                    resp.type = type
                    super.onSuccess(resp)
                }
            }
        )
        dispose.add(disposable)
    }

    /**
     * 新增/编辑视频
     */
    val videoAddOrEditLiveData = MutableLiveData<HttpServiceResponse<HttpServiceData>>()

    /**
     * The four fields are set to null on the caller's own request object before sending, so their
     * values are gone from it after this call returns.
     */
    fun videoAdd(request: VideoRequest) {
        request.action = null
        request.path_advert = null
        request.path_bitmap = null
        request.path_video = null
        val disposable = videoAdd(request, ViewModelSubscribe(videoAddOrEditLiveData))
        dispose.add(disposable)
    }

    /**
     * Clears the same fields as videoAdd; add and edit share videoAddOrEditLiveData, so its
     * observer cannot tell the two apart from the LiveData alone.
     */
    fun videoEdit(request: VideoRequest) {
        request.action = null
        request.path_advert = null
        request.path_bitmap = null
        request.path_video = null
        val disposable = videoEdit(request, ViewModelSubscribe(videoAddOrEditLiveData))
        dispose.add(disposable)
    }

    /**
     * 视频详情
     */
    val videoDetailsLiveData = MutableLiveData<HttpServiceResponse<VideoDetailsResponse>>()
    /**
     * Result goes to videoDetailsLiveData; the id is sent as a string.
     */
    fun videoDetail(videoId: Int) {
        val disposable = videoDetail(videoId.toString(), ViewModelSubscribe(videoDetailsLiveData))
        dispose.add(disposable)
    }

    /**
     * 用户关注
     */
    fun userFollow(userId: Int) {
        // The subscriber gets a fresh MutableLiveData that nothing else holds, so success is only
        // visible through the UserIsFollow(userId, 1) event posted below.
        val disposable = userFollow(userId.toString(),
            object : ViewModelSubscribe<HttpServiceData>(MutableLiveData()) {
                override fun onSuccess(resp: HttpServiceData) {
                    super.onSuccess(resp)
                    EventBus.getDefault().post(UserIsFollow(userId, 1))
                }

                override fun onFailure(throwable: Throwable) {
                    super.onFailure(throwable)
                    // Any failure except code 401 shows the server message as a toast; code 401
                    // gets no toast here, only what super.onFailure does.
                    if (getCode(throwable)!=401) {
                        ToastUtils.showShort(getMsg(throwable))
                    }
                }
            }
        )
        dispose.add(disposable)
    }

    /**
     * 视频点赞
     */
    fun videoLike(videoId: Int) {
        // On success posts VideoIsLike with the server's like_count and 1; listeners take the
        // count from the response rather than adjusting it locally.
        val disposable = videoLike(videoId.toString(),
            object : ViewModelSubscribe<VideoLikeResponse>(MutableLiveData()) {
                override fun onSuccess(resp: VideoLikeResponse) {
                    super.onSuccess(resp)
                    val like = VideoIsLike(videoId,resp.data.like_count,1)
                    EventBus.getDefault().post(like)
                }

                override fun onFailure(throwable: Throwable) {
                    super.onFailure(throwable)
                    if (getCode(throwable)!=401) {
                        ToastUtils.showShort(getMsg(throwable))
                    }
                }
            }
        )
        dispose.add(disposable)
    }

    /**
     * 取消视频点赞
     */
    fun videoUnLike(videoId: Int) {
        // Same flow as videoLike, but the event carries 0 and the count returned after unliking.
        val disposable = videoUnLike(videoId.toString(),
            object : ViewModelSubscribe<VideoLikeResponse>(MutableLiveData()) {
                override fun onSuccess(resp: VideoLikeResponse) {
                    super.onSuccess(resp)
                    val like = VideoIsLike(videoId,resp.data.like_count, 0)
                    EventBus.getDefault().post(like)
                }

                override fun onFailure(throwable: Throwable) {
                    super.onFailure(throwable)
                    if (getCode(throwable)!=401) {
                        ToastUtils.showShort(getMsg(throwable))
                    }
                }
            }
        )
        dispose.add(disposable)
    }

    /**
     * 视频播放量统计
     */
    fun videoView(videoId: Int) {
        // Reports a view; the result goes to a throwaway LiveData and is ignored.
        val disposable = videoView(videoId.toString(), ViewModelSubscribe(MutableLiveData()))
        dispose.add(disposable)
    }

    /**
     * 同城分享列表
     */
    fun videoSameCityList(city: String, isLoadMore:Boolean = false) {
        // Shares page with videoIndex. Example: after two successful videoIndex loads page is 3,
        // so a load-more call here requests page 3 of the city list; call it with isLoadMore false
        // first to start at page 1.
        if (!isLoadMore) page = 1
        val disposable = videoSameCityList(
            city,
            page.toString(),
            limit.toString(),
            object : ViewModelSubscribe<VideoListResponse>(videoListLiveData) {
                override fun onSuccess(resp: VideoListResponse) {
                    // Same order as videoIndex: the flag is read before page++, but here page is
                    // also sent to the server.
                    resp.loadMore = page > 1
                    super.onSuccess(resp)
                    page++
                }
            }
        )
        dispose.add(disposable)
    }

    /**
     * 评论组列表
     */
    val commentGroupLiveData = MutableLiveData<HttpServiceResponse<CommentGroupResponse>>()
    /**
     * Without isLoadMore, commentPage goes back to 1; the video feed's page is left alone.
     */
    fun commentList(videoId: Int,isLoadMore: Boolean=false){
        if (!isLoadMore) commentPage = 1
        val disposable = commentList(
            videoId.toString(),
            commentPage.toString(),
            limit.toString(),
            object : ViewModelSubscribe<CommentGroupResponse>(commentGroupLiveData) {
                override fun onSuccess(resp: CommentGroupResponse) {
                    // The first successful page reports false and the next load-more reports true,
                    // because commentPage is read before it is incremented.
                    resp.loadMore = commentPage > 1
                    super.onSuccess(resp)
                    commentPage++
                }
            }
        )
        dispose.add(disposable)
    }

    /**
     * 评论子列表
     */
    val commentChildLiveData = MutableLiveData<HttpServiceResponse<CommentChildResponse>>()
    /**
     * Replies for one top-level comment; position is not sent but is put on the response so the
     * observer knows which row's replies arrived.
     */
    fun commentChildList(baseCommentId: Int, position: Int) {
        val disposable = commentChildList(
            baseCommentId.toString(),
            object : ViewModelSubscribe<CommentChildResponse>(commentChildLiveData) {
                override fun onSuccess(resp: CommentChildResponse) {
                    resp.position = position
                    super.onSuccess(resp)
                }
            }
        )
        dispose.add(disposable)
    }

    /**
     * 评论点赞
     */
    val commentGreatLiveData = MutableLiveData<HttpServiceResponse<CommentGreatResponse>>()
    /**
     * Like and unlike send only the comment id; the row position never reaches the server.
     */
    fun commentLike(commentId: Int, position: Int) {
        val disposable = commentLike(
            commentId.toString(),
            object : ViewModelSubscribe<CommentGreatResponse>(commentGreatLiveData) {
                override fun onSuccess(resp: CommentGreatResponse) {
                    // Like and unlike share commentGreatLiveData. Here isLike is 1 after a like and
                    // 0 after an unlike, and position tells the observer which row to update.
                    resp.isLike = 1
                    resp.position = position
                    super.onSuccess(resp)
                }
            }
        )
        dispose.add(disposable)
    }

    /**
     * 评论取消点赞
     */
    fun commentUnLike(commentId: Int, position: Int) {
        // Mirror of commentLike; both write to commentGreatLiveData and differ only in the isLike
        // value stamped on the response.
        val disposable = commentUnLike(
            commentId.toString(),
            object : ViewModelSubscribe<CommentGreatResponse>(commentGreatLiveData) {
                override fun onSuccess(resp: CommentGreatResponse) {
                    resp.isLike = 0
                    resp.position = position
                    super.onSuccess(resp)
                }
            }
        )
        dispose.add(disposable)
    }

    /**
     * 评论提交
     */
    val commentSubmitLiveData = MutableLiveData<HttpServiceResponse<CommentSubmitResponse>>()
    /**
     * The whole Content object is passed to the API; only its video_id is read here, for the
     * reload after success.
     */
    fun commentSubmit(content: VideoDiscussPopup.Content) {
        val disposable = commentSubmit(
            content,
            object : ViewModelSubscribe<CommentSubmitResponse>(commentSubmitLiveData) {
                override fun onSuccess(resp: CommentSubmitResponse) {
                    super.onSuccess(resp)
                    // A successful submit reloads page 1 of the video's comments, which resets the
                    // comment page counter. A null video_id skips the reload, and a video_id that
                    // does not parse as an Int throws here.
                    content.video_id?.let { commentList(it.toInt()) }
                }
            }
        )
        dispose.add(disposable)
    }

    /**
     * 用户屏蔽
     */
    val userShieldLiveData = MutableLiveData<HttpServiceResponse<HttpServiceData>>()
    /**
     * type and targetId are both sent as strings; the outcome goes to userShieldLiveData.
     */
    fun userShield(type: Int, targetId: Int) {
        val disposable = userShield(
            type.toString(),
            targetId.toString(),
            ViewModelSubscribe(userShieldLiveData)
        )
        dispose.add(disposable)
    }

    /**
     * 视频广告报名参与
     */
    val videoAdvertisingSignUpLiveData = MutableLiveData<HttpServiceResponse<HttpServiceData>>()
    /**
     * Sends the mobile number and video id; the result goes to videoAdvertisingSignUpLiveData.
     */
    fun videoAdvertisingSignUp(mobile: String, videoId: Int) {
        val disposable = videoAdvertisingSignUp(
            mobile,
            videoId.toString(),
            ViewModelSubscribe(videoAdvertisingSignUpLiveData)
        )
        dispose.add(disposable)
    }

    /**
     * 视频分享
     */
    val videoShareLiveData = MutableLiveData<HttpServiceResponse<VideoShareResponse>>()
    /**
     * Uses the commentShare API function with the given type and id; the result is delivered to
     * videoShareLiveData.
     */
    fun videoShare(type: String, id: String) {
        val disposable = commentShare(
            type,
            id,
            ViewModelSubscribe(videoShareLiveData)
        )
        dispose.add(disposable)
    }



}
