/*
 * Shows one user's videos in a grid, either their own works or the videos they liked, chosen by
 * the action argument, and loads them page by page. onResume and a login-success event request the
 * first page, and the load-more listener requests the next one. Responses arrive on the view
 * model's two LiveData streams; responseStatus1LiveData filters them by status, and only
 * successful ones reach setAdapterData, which replaces or appends items and turns load-more on or
 * off. Tapping an item copies the adapter data into VIDEO_LIST before UserVideoActivity opens at
 * the tapped position.
 */
package com.melterio.bbxwj.main.mine

import android.os.Bundle
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProvider
import com.blankj.utilcode.util.ConvertUtils
import com.melterio.bbxwj.R
import com.melterio.bbxwj.entity.VideoLikesResponse
import com.melterio.bbxwj.entity.VideoList
import com.melterio.bbxwj.entity.VideoWorksResponse
import com.melterio.bbxwj.main.mine.adapter.UserVideoAdapter
import com.melterio.bbxwj.mode.vm.UserViewModel
import com.module.lemlin.base.BaseApplication
import com.module.lemlin.custom.SpacingItemDecoration
import com.module.lemlin.mode.ViewModeFragment
import com.module.lemlin.rxhttp.HttpServiceResponse
import com.module.lemlin.rxhttp.Status
import com.module.lemlin.rxhttp.getMsg
import com.module.lemlin.view.LoginAuthPopup
import androidx.recyclerview.widget.RecyclerView
import com.scwang.smart.refresh.layout.SmartRefreshLayout

class UserVideoFragment : ViewModeFragment<UserViewModel>() {
    /**
     * Each access looks the view up again through requireView, so these getters only work while
     * the fragment has a view.
     */
    private val rvMineVideoBody get() = requireView().findViewById<RecyclerView>(R.id.rvMineVideoBody)
    private val mSmartRefreshLayout get() = requireView().findViewById<SmartRefreshLayout>(R.id.mSmartRefreshLayout)

    companion object {
        //用户id
        private const val EXTRA_NAME_USER_ID = "EXTRA_NAME_USER_ID"

        //参数-请求时的动作
        private const val EXTRA_NAME_ACTION = "EXTRA_NAME_ACTION"

        //获取作品
        private const val VIDEO_WORKS = 0

        //获取点赞
        private const val VIDEO_LIKES = 1

        // Holds a snapshot of the adapter data, taken in the click listener; the position passed
        // to UserVideoActivity indexes into this list.
        val VIDEO_LIST = mutableListOf<VideoList>()

        /**
         * 实例化-静态方法
         */
        fun newInstance(action: Int, userId: Int) =
            UserVideoFragment().apply {
                // The action should be VIDEO_WORKS or VIDEO_LIKES, because every request branch
                // checks only those two values and any other action loads nothing.
                arguments = Bundle().apply {
                    putInt(EXTRA_NAME_ACTION, action)
                    putInt(EXTRA_NAME_USER_ID, userId)
                }
            }

    }

    /**
     * Without arguments both values fall back to 0, which makes mAction equal VIDEO_WORKS.
     */
    private val mUserId: Int get() = arguments?.getInt(EXTRA_NAME_USER_ID) ?: 0
    private val mAction: Int get() = arguments?.getInt(EXTRA_NAME_ACTION) ?: 0

    /**
     * The provider is scoped to this fragment, so each instance (works or likes) gets its own
     * UserViewModel.
     */
    override fun viewModel(): UserViewModel =
        ViewModelProvider(
            this,
            ViewModelProvider.AndroidViewModelFactory(BaseApplication.INSTANCE)
        ).get(UserViewModel::class.java)

    override fun getLayoutResId(): Int = R.layout.fragment_user_video

    private val videoAdapter: UserVideoAdapter = UserVideoAdapter()
    override fun initView() {
        rvMineVideoBody.apply {
            addItemDecoration(
                SpacingItemDecoration(
                    2,
                    ConvertUtils.dp2px(10f),
                    ConvertUtils.dp2px(10f)
                )
            )
            // Shows a loading placeholder until the first response replaces it.
            videoAdapter.setEmptyView(createViewEmptyLoad())
            adapter = videoAdapter
            // The list is refilled on every tap so that it matches the adapter at the moment the
            // tapped position is passed on.
            videoAdapter.setOnItemClickListener { adapter, view, position ->
                VIDEO_LIST.clear()
                VIDEO_LIST.addAll(videoAdapter.data)
                UserVideoActivity.open(requireActivity(), mUserId, position)
            }
        }
        mSmartRefreshLayout.apply {
            // Pull-to-refresh is off; the first page is reloaded in onResume instead.
            setEnableRefresh(false)
            setOnLoadMoreListener {
                if (mAction == VIDEO_WORKS)
                    // The true flag asks for the next page; whether the result is appended depends
                    // on the loadMore value in the response.
                    viewModel.userVideos(mUserId, true)
                else if (mAction == VIDEO_LIKES)
                    viewModel.userLikeVideos(mUserId, true)
            }
        }

    }

    override fun onResume() {
        super.onResume()
        // Runs on every resume, so returning from UserVideoActivity reloads the first page and
        // replaces the grid contents.
        if (mAction == VIDEO_WORKS)
            viewModel.userVideos(mUserId)
        else if (mAction == VIDEO_LIKES)
            viewModel.userLikeVideos(mUserId)
    }


    /**
     * 监听数据返回
     */
    override fun initViewMode() {
        //视频作品
        viewModel.videoWorksLiveData.observe(viewLifecycleOwner,
            object : Observer<HttpServiceResponse<VideoWorksResponse>> {
                override fun onChanged(it: HttpServiceResponse<VideoWorksResponse>) {
                    if (responseStatus1LiveData(
                            it.status,
                            it.throwable
                        ) != Status.SUCCESS
                    ) return
                    // A missing body counts as an empty first page, which replaces the list and
                    // shows the no-data view.
                    val loadMore = it.httpData?.loadMore ?: false
                    val videoLists = it.httpData?.data?.data ?: mutableListOf()
                    setAdapterData(loadMore, videoLists)
                }
            })

        //视频喜欢
        viewModel.videoLikesLiveData.observe(viewLifecycleOwner,
            object : Observer<HttpServiceResponse<VideoLikesResponse>> {
                override fun onChanged(it: HttpServiceResponse<VideoLikesResponse>) {
                    if (responseStatus1LiveData(
                            it.status,
                            it.throwable
                        ) != Status.SUCCESS
                    ) return
                    val loadMore = it.httpData?.loadMore ?: false
                    // The likes response carries its videos in list, while the works response uses
                    // data.
                    val videoLists = it.httpData?.data?.list ?: mutableListOf()
                    setAdapterData(loadMore, videoLists)
                }
            })
    }

    /**
     * 设置适配器
     * @param loadMore
     * @param videoLists
     */
    private fun setAdapterData(loadMore: Boolean, videoLists: MutableList<VideoList>) {
        // Ends any running load-more animation before the data changes.
        mSmartRefreshLayout.finishLoadMore()
        if (videoLists.isEmpty()) {
            videoAdapter.setEmptyView(createViewEmptyNull("暂无数据"))
        }
        if (loadMore)
            videoAdapter.addData(videoLists)
        else
            videoAdapter.setNewInstance(videoLists)

        // For example, with limit 10 a page of 7 adds the end footer and disables load-more, while
        // a page of 10 re-enables it. A last page that holds exactly 10 therefore allows one more
        // request, which returns 0 items and then disables it.
        if (videoLists.size < viewModel.limit) {
            videoAdapter.setFooterView(createViewFooter(""))
            mSmartRefreshLayout.setEnableLoadMore(false)
        } else {
            videoAdapter.removeAllFooterView()
            mSmartRefreshLayout.setEnableLoadMore(true)
        }
    }

    /**
     * 监听数据-状态等待
     * @param status
     * @param throwable
     */
    private fun responseStatus1LiveData(status: Status, throwable: Throwable?): Status {
        // Returns the status unchanged, so the observers continue only on SUCCESS.
        if (status == Status.START) {
            videoAdapter.setEmptyView(createViewEmptyLoad())
        } else if (status == Status.FAILURE) {
            // Ends a running load-more and stops it from retrying after a failed request.
            mSmartRefreshLayout.finishLoadMore(false)
            mSmartRefreshLayout.setEnableLoadMore(false)
            // Uses the fixed fallback text when there is no throwable.
            videoAdapter.setEmptyView(createViewEmptyNull(throwable?.getMsg() ?: "未知错误"))
        }
        return status
    }

    override fun onEventMainThread(event: Any) {
        // Ignores every other event; only a successful login reloads the first page for the
        // current action.
        if (event !is LoginAuthPopup.Action) return
        if (event == LoginAuthPopup.Action.ACTION_LOGIN_SUCCESS) {
            if (mAction == VIDEO_WORKS)
                viewModel.userVideos(mUserId)
            else if (mAction == VIDEO_LIKES)
                viewModel.userLikeVideos(mUserId)
        }
    }


}
