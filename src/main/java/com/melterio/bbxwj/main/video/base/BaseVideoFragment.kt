/*
 * Runs a vertically paged video feed: a RecyclerView with a PagerSnapHelper shows one video per
 * page, and when scrolling comes to rest the player of the snapped item starts. Taps on item
 * controls and inside the comment and share popups go to VideoViewModel, and the observers set up
 * in initViewMode send each result back to the adapter, the refresh layout or the popups. initView
 * must run before any scrolling, because the scroll listener reads the lateinit mSnapHelper and
 * mLayoutManager. Lifecycle callbacks pause, stop or release the GSYVideoManager player, and
 * follow/like events update matching items in place. Subclasses supply paging by overriding the
 * refresh and load-more hooks.
 */
package com.melterio.bbxwj.main.video.base

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.view.View

import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.PagerSnapHelper
import androidx.recyclerview.widget.RecyclerView

import com.melterio.bbxwj.R
import com.melterio.bbxwj.entity.UserIsFollow
import com.melterio.bbxwj.entity.VideoIsLike
import com.melterio.bbxwj.entity.VideoList
import com.melterio.bbxwj.main.host.side.MainReportActivity
import com.melterio.bbxwj.main.video.CustomGSYVideoPlayer
import com.melterio.bbxwj.main.video.VideoAdvertisingActivity
import com.melterio.bbxwj.main.video.adapter.PlayerGSYAdapter
import com.melterio.bbxwj.mode.vm.VideoViewModel
import com.melterio.bbxwj.popup.VideoDiscussPopup
import com.melterio.bbxwj.popup.VideoSharePopup
import com.module.lemlin.base.BaseApplication
import com.module.lemlin.mode.ViewModeFragment
import com.module.lemlin.rxhttp.Status
import com.module.lemlin.rxhttp.getCode
import com.module.lemlin.rxhttp.getMsg
import com.scwang.smart.refresh.layout.SmartRefreshLayout
import com.scwang.smart.refresh.layout.api.RefreshLayout
import com.shuyu.gsyvideoplayer.GSYVideoManager
import com.shuyu.gsyvideoplayer.player.IjkPlayerManager
import com.shuyu.gsyvideoplayer.player.PlayerFactory
import com.tencent.mm.opensdk.modelmsg.SendMessageToWX
import com.tencent.mm.opensdk.modelmsg.WXMediaMessage
import com.tencent.mm.opensdk.modelmsg.WXWebpageObject
import com.tencent.mm.opensdk.openapi.IWXAPI
import com.tencent.mm.opensdk.openapi.WXAPIFactory

import java.io.BufferedInputStream
import java.io.InputStream
import java.net.HttpURLConnection
import java.net.URL

/**
 * 视频处理通用类
 */
open class BaseVideoFragment : ViewModeFragment<VideoViewModel>() {
    /**
     * Looked up through requireView() on every access, so it only works while the fragment has a
     * view.
     */
    private val mSmartRefreshLayout get() = requireView().findViewById<SmartRefreshLayout>(R.id.mSmartRefreshLayout)

    /**
     * Set in initView; a scroll event before then would throw
     * UninitializedPropertyAccessException.
     */
    lateinit var mLayoutManager: LinearLayoutManager
    lateinit var mSnapHelper: PagerSnapHelper
    /**
     * Index of the page treated as playing; onStop and onRefreshLoad use it to find the player. It
     * starts at 0, so settling on the first item at launch does not count as a page change.
     */
    var mCurrentPosition: Int = 0

    //适配器
    val mPlayerAdapter: PlayerGSYAdapter = PlayerGSYAdapter()

    //滑动监听
    val mOnScrollListener: RecyclerView.OnScrollListener by lazy {
        object : RecyclerView.OnScrollListener() {
            override fun onScrollStateChanged(recyclerView: RecyclerView, newState: Int) {
                // Acts only once scrolling stops, so a fling across several pages starts one
                // video, not one per page passed.
                if (newState != RecyclerView.SCROLL_STATE_IDLE) return
                // findSnapView returns null when no child is laid out, for example while the list
                // is empty.
                val snapView = mSnapHelper.findSnapView(mLayoutManager) ?: return
                val snapPosition = mLayoutManager.getPosition(snapView)
                // A drag that snaps back to the same page does not restart the current video.
                if (mCurrentPosition == snapPosition) return

                mCurrentPosition = snapPosition
                // Kept in step with mCurrentPosition so the adapter has the same selected index.
                mPlayerAdapter.mSelectPosition = snapPosition

                // A null result means no player is available for that position, and nothing
                // starts.
                val customGSYVideoPlayer: CustomGSYVideoPlayer? = mPlayerAdapter.getCustomGSYVideoPlayer(mCurrentPosition)

                customGSYVideoPlayer?.startPlayLogic()
            }
        }
    }

    /**
     * Created lazily on first use because it needs requireContext(). The callbacks handle taps
     * inside a comment group, a submitted comment, and a reload of the comment list with the flag
     * set to true.
     */
    private val mVideoDiscussPopup: VideoDiscussPopup by lazy {
        VideoDiscussPopup(requireContext(), { view, position, group ->
            when (view.id) {
                // like == 1 means the comment is already liked, so the tap unlikes it; any other
                // value likes it.
                R.id.tvDiscussGroupGreat -> if (group.like == 1) getViewModel().commentUnLike(group.id, position)
                else getViewModel().commentLike(group.id, position)
                R.id.tvDiscussGroupMore -> getViewModel().commentChildList(group.id, position)
            }
        }, { getViewModel().commentSubmit(it) }, { getViewModel().commentList(it, true) })
    }

    /**
     * Taps arriving with a null videoList are ignored. Shield type 1 takes the video id and type 2
     * takes the author's user_id.
     */
    private val mVideoSharePopup: VideoSharePopup by lazy {
        VideoSharePopup(requireContext()) { view, videoList ->
            if (videoList != null) when (view.id) {
                R.id.ivVideoShareWX2 -> getViewModel().videoShare("1", videoList.id.toString())
                R.id.ivVideoShareReport -> MainReportActivity.open(requireActivity(), videoList.id)
                R.id.ivVideoShareShieldDynamic -> getViewModel().userShield(1, videoList.id)
                R.id.ivVideoShareShieldPeople -> getViewModel().userShield(2, videoList.user_id)
            }
        }
    }

    /**
     * Scoped to this fragment, so each fragment instance has its own VideoViewModel.
     */
    override fun viewModel(): VideoViewModel {
        return ViewModelProvider(
            this,
            ViewModelProvider.AndroidViewModelFactory(BaseApplication.INSTANCE)
        ).get(VideoViewModel::class.java)
    }

    override fun initView() {

        // Sets the IJK player backend before the adapter creates any player.
        PlayerFactory.setPlayManager(IjkPlayerManager::class.java)

        mSnapHelper = PagerSnapHelper()
        // Makes every fling settle on exactly one full-height page.
        mSnapHelper.attachToRecyclerView(requireView().findViewById(R.id.rvVideoBody))
        requireView().findViewById<RecyclerView>(R.id.rvVideoBody).also {
            mLayoutManager = LinearLayoutManager(requireContext(), LinearLayoutManager.VERTICAL, false)
            it.layoutManager = mLayoutManager
            it.addOnScrollListener(mOnScrollListener)
            // Placeholder shown until the first list response replaces it.
            mPlayerAdapter.setEmptyView(createViewEmptyLoad())
            it.adapter = mPlayerAdapter
        }

        // 开始播放即统计一次播放量
        mPlayerAdapter.onStartPlay = { getViewModel().videoView(it.id) }
        // Routes taps through the open method so subclasses can change the handling.
        mPlayerAdapter.setOnItemChildClickListener { _, view, position ->
            setOnItemChildClickListener(mPlayerAdapter.getItem(position), view, position)
        }

        requireView().findViewById<SmartRefreshLayout>(R.id.mSmartRefreshLayout).also { smartRefreshLayout ->
            smartRefreshLayout.setOnRefreshListener { setOnRefreshListener(it) }
            smartRefreshLayout.setOnLoadMoreListener { setOnLoadMoreListener(it) }

            // VideoUserFragment has neither pull-to-refresh nor load-more.
            if (this is VideoUserFragment) {
                smartRefreshLayout.setEnableRefresh(false)
                smartRefreshLayout.setEnableLoadMore(false)
            }
        }

    }

    /**
     * Empty by default; subclasses start their own list requests.
     */
    open fun setOnRefreshListener(refreshLayout: RefreshLayout) {
    }

    open fun setOnLoadMoreListener(refreshLayout: RefreshLayout) {
    }

    override fun initViewMode() {

            getViewModel().videoListLiveData.observe(viewLifecycleOwner, {
                // The response's loadMore flag decides whether to append or replace; a missing
                // httpData counts as a refresh.
                val loadMore = it.httpData?.loadMore ?: false
                when (it.status) {
                    Status.SUCCESS -> {
                        mSmartRefreshLayout.finishRefresh()
                        mSmartRefreshLayout.finishLoadMore()

                        // A null data list becomes empty, so a refresh then clears the adapter.
                        val data: MutableList<VideoList> = it.httpData?.data ?: arrayListOf()

                        // An empty page shows "no data" on a refresh or when the adapter is also
                        // empty. An empty load-more page keeps the existing videos.
                        if (data.isNullOrEmpty()) {

                            // Example: a refresh returning [] sets the "no data" view and turns
                            // load-more off. A load-more returning [] while 10 items are shown
                            // meets neither condition, so the 10 items stay and only an empty list
                            // is appended.
                            if (mPlayerAdapter.data.isNullOrEmpty() || !loadMore) {
                                mSmartRefreshLayout.setEnableLoadMore(false)
                                mPlayerAdapter.setEmptyView(createViewEmptyNull("暂无数据"))
                            }

                        }

                        // Appends on load-more; on a refresh the whole list is replaced.
                        when (loadMore) {
                            true -> mPlayerAdapter.addData(data)
                            false -> mPlayerAdapter.setNewInstance(data)
                        }
                    }
                    Status.FAILURE -> {
                        when (loadMore) {
                            // Passing false marks the failure on whichever indicator was running.
                            true -> mSmartRefreshLayout.finishLoadMore(false)
                            false -> mSmartRefreshLayout.finishRefresh(false)
                        }
                        mPlayerAdapter.setEmptyView(createViewEmptyNull(it.throwable?.getMsg() ?: "未知错误"))
                        // Load-more stays on while items are shown, so the user can retry paging.
                        if (mPlayerAdapter.data.isNullOrEmpty()) {
                            mSmartRefreshLayout.setEnableLoadMore(false)
                        }
                    }
                    else -> {
                    }
                }
            })

            //评论列表发起
            getViewModel().commentGroupLiveData.observe(viewLifecycleOwner, {
                when (it.status) {
                    Status.SUCCESS -> {

                        // The popup opens only after the comments arrive, so tapping comment shows
                        // nothing until the list loads.
                        it.httpData?.let { response ->
                            mVideoDiscussPopup.setDiscussData(response)
                            mVideoDiscussPopup.showPopupWindow()
                        }
                    }
                    Status.FAILURE -> {
                    }
                    else -> {
                    }
                }
            })

            //二级评论加载更多
            getViewModel().commentChildLiveData.observe(viewLifecycleOwner, {
                when (it.status) {
                    Status.SUCCESS -> {
                        // Falls back to group 0 when the response carries no position.
                        val position = it.httpData?.position ?: 0

                        //加载更多成功
                        it.httpData?.data?.data?.let { response ->
                            mVideoDiscussPopup.updateDiscussMore(position, response)
                        }
                    }
                    Status.FAILURE -> {
                        toast(it.throwable?.getCode(), it.throwable?.getMsg())
                    }
                    else -> {
                    }
                }
            })

            //评论点赞
            getViewModel().commentGreatLiveData.observe(viewLifecycleOwner, {
                when (it.status) {
                    Status.SUCCESS -> {

                        //评论点赞成功
                        it.httpData?.let { response ->
                            mVideoDiscussPopup.updateDiscussGreat(response.position, response.isLike)
                        }
                    }
                    Status.FAILURE -> {
                        toast(it.throwable?.getCode(), it.throwable?.getMsg())
                    }
                    else -> {
                    }
                }
            })

            //评论发起
            getViewModel().commentSubmitLiveData.observe(viewLifecycleOwner, {
                when (it.status) {
                    Status.SUCCESS -> {

                        // Clears the popup's comment input once the server accepts it.
                        mVideoDiscussPopup.resetDiscussView()
                    }
                    Status.FAILURE -> {
                        toast(it.throwable?.getCode(), it.throwable?.getMsg())
                    }
                    else -> {
                    }
                }
            })

            //视频屏蔽成功
            getViewModel().userShieldLiveData.observe(viewLifecycleOwner, {
                when (it.status) {
                    Status.SUCCESS -> {
                        // The share popup closes on both success and failure.
                        mVideoSharePopup.dismiss()
                        toast(null, it.httpData?.msg ?: "屏蔽成功")
                    }
                    Status.FAILURE -> {
                        mVideoSharePopup.dismiss()
                        toast(it.throwable?.getCode(), it.throwable?.getMsg())
                    }
                    else -> {
                    }
                }
            })

            //视频信息获取成功
            getViewModel().videoShareLiveData.observe(viewLifecycleOwner, { resource ->
                when (resource.status) {
                    Status.SUCCESS -> {
                        resource.httpData?.data?.let {
                            // Only the WeChat share icon is handled; any other resource id does
                            // nothing.
                            val shareResourceId = mVideoSharePopup.getShareResourceId()
                            when (shareResourceId) {
                                R.drawable.share_wechat -> {
                                    // getBitmap does blocking network I/O, which is not allowed on
                                    // the main thread, so it and the share run on a new thread. If
                                    // the thumbnail can't be loaded, nothing is shared.
                                    Thread {
                                        getBitmap(it.image)?.let { bitmap ->
                                            shareWeb(
                                                requireActivity(),
                                                "YOUR_WECHAT_APP_ID",
                                                it.url,
                                                it.title,
                                                it.description,
                                                bitmap
                                            )
                                        }
                                    }.start()
                                }
                            }
                        }
                    }
                    Status.FAILURE -> {
                        toast(resource.throwable?.getCode(), resource.throwable?.getMsg())
                    }
                    else -> {
                    }
                }
            })
    }

    /**
     * 把网络图片转为Bitmap
     *
     * @param url
     * 网络路径.
     */
    fun getBitmap(url: String): Bitmap? {
        // Any exception (bad URL, network or read failure) gives null.
        return try {
            val conn = URL(url).openConnection() as HttpURLConnection
            val length: Int = conn.contentLength
            conn.connect()
            val inputStream: InputStream = conn.inputStream
            //未返回内容长度时使用默认缓冲区大小
            val bis = if (length > 0) BufferedInputStream(inputStream, length) else BufferedInputStream(inputStream)
            // decodeStream gives null when the bytes are not a decodable image.
            val bm: Bitmap? = BitmapFactory.decodeStream(bis)
            bis.close()
            inputStream.close()
            bm
        } catch (e: Exception) {
            null
        }
    }

    /**
     * 分享网页到微信会话
     */
    fun shareWeb(
        context: Context,
        appId: String,
        webUrl: String,
        title: String,
        content: String,
        bitmap: Bitmap
    ) {

        // Builds a WeChat API handle for the given app id on each share.
        val iwxapi: IWXAPI = WXAPIFactory.createWXAPI(context, appId)

        // Stops before building the message when WeChat is not installed.
        if (!iwxapi.isWXAppInstalled) {
            toast(null, "手机未安装微信")
            return
        }

        val webPageObject = WXWebpageObject()

        webPageObject.webpageUrl = webUrl

        val wxMediaMessage = WXMediaMessage(webPageObject)

        wxMediaMessage.title = title

        wxMediaMessage.description = content

        wxMediaMessage.setThumbImage(bitmap)

        val req = SendMessageToWX.Req()
        // The current time in milliseconds serves as the request's transaction id.
        req.transaction = System.currentTimeMillis().toString()
        req.message = wxMediaMessage
        // WXSceneSession sends the page to a chat rather than to the timeline.
        req.scene = SendMessageToWX.Req.WXSceneSession

        iwxapi.sendReq(req)
    }

    override fun getLayoutResId(): Int {
        return R.layout.activity_test_video
    }

    /**
     * Pauses only the player at mCurrentPosition, which can be resumed later.
     */
    override fun onStop() {
        super.onStop()
        val player = mPlayerAdapter.getCustomGSYVideoPlayer(mCurrentPosition)
        player?.onVideoPause()
    }

    /**
     * Stops the GSYVideoManager player when playback is running.
     */
    override fun onPause() {
        super.onPause()
        if (GSYVideoManager.instance().isPlaying) {
            GSYVideoManager.instance().stop()
        }
    }

    /**
     * Restarts the video on the current page.
     */
    override fun onRefreshLoad() {
        super.onRefreshLoad()
        val player = mPlayerAdapter.getCustomGSYVideoPlayer(mCurrentPosition)
        player?.startPlayLogic()
    }

    override fun onDestroy() {
        super.onDestroy()
        // Frees all GSY players when the fragment is destroyed.
        GSYVideoManager.releaseAllVideos()
    }

    /**
     * Collects matching indices first, then refreshes them. Example: UserIsFollow for user 7 with
     * items 0 and 3 by user 7 sets followed on both, and positions becomes [0, 3]. Any other event
     * type matches nothing.
     */
    override fun onEventMainThread(any: Any) {
        val positions = mutableListOf<Int>()
        mPlayerAdapter.data.let {
            for ((index, item) in it.withIndex()) {
                when (any) {
                    is UserIsFollow -> {
                        if (item.user_id == any.user_id) {
                            item.followed = any.isFollow
                            positions.add(index)
                        }
                    }
                    is VideoIsLike -> {
                        if (item.id == any.video_id) {
                            item.like = any.isLike
                            item.likes = any.like_count
                            positions.add(index)
                        }
                    }
                }
            }
            // A bound player gets the updated item directly; otherwise the adapter row is rebound.
            for (p in positions) {
                val player = mPlayerAdapter.getCustomGSYVideoPlayer(p)
                if (player != null) {
                    player.setVideoList(it[p])
                } else {
                    //找不到对应播放器时，直接刷新被点赞/关注的条目
                    mPlayerAdapter.setData(p, it[p])
                }
            }
        }
    }


    /**
     * Conditions are checked in order. A like value other than 0 or 1 makes the like button do
     * nothing.
     */
    open fun setOnItemChildClickListener(videoList: VideoList, view: View, position: Int) {

        //点击关注
        if (view.id == R.id.ivControlsAttention) {
            getViewModel().userFollow(videoList.user_id)
        }
        //点击点赞(未点赞)
        else if (view.id == R.id.tvControlsApprove && videoList.like == 0) {
            getViewModel().videoLike(videoList.id)
        }
        //点击点赞(已点赞)
        else if (view.id == R.id.tvControlsApprove && videoList.like == 1) {
            getViewModel().videoUnLike(videoList.id)
        }
        //点击评论
        else if (view.id == R.id.tvControlsDiscuss) {
            // Prepares the popup for this video before loading its comments; the popup opens when
            // commentGroupLiveData succeeds.
            mVideoDiscussPopup.initDiscussView(videoList.id)
            getViewModel().commentList(videoList.id)
        }
        //点击分享
        else if (view.id == R.id.tvControlsShare) {
            // Stores the item in the popup so the share callback receives it.
            mVideoSharePopup.setVideoId(videoList).showPopupWindow()
        }
        //点击广告详情，跳转广告落地页
        else if (view.id == R.id.tvControlsAdDetails) {
            // Opens the ad landing page with the item's id, ad image and ad title.
            VideoAdvertisingActivity.open(requireActivity(), videoList.id, videoList.adv_image, videoList.adv_title)
        }
    }
}
