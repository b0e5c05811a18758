/*
 * Shows one paged list of message notices (likes, comments or replies), chosen by an integer
 * argument passed to newInstance. The type is read on each use from the fragment arguments and
 * picks the adapter, the view model request for refresh and load-more, and the first load. All
 * three LiveData streams are observed; each observer first passes the response status to its own
 * responseStatusN helper, which settles the shared SmartRefreshLayout and the adapter's empty
 * view. Only a SUCCESS status goes on to append or replace rows and to switch load-more on or off
 * against viewModel.limit.
 */
package com.melterio.bbxwj.main.notice

import android.os.Bundle
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.RecyclerView
import com.blankj.utilcode.util.ConvertUtils
import com.melterio.bbxwj.R
import com.melterio.bbxwj.entity.MessageCommentResponse
import com.melterio.bbxwj.entity.MessageLikeResponse
import com.melterio.bbxwj.entity.MessageReplyResponse
import com.melterio.bbxwj.main.notice.adapter.MessageCommentAdapter
import com.melterio.bbxwj.main.notice.adapter.MessageLikeAdapter
import com.melterio.bbxwj.main.notice.adapter.MessageReplyAdapter
import com.melterio.bbxwj.mode.vm.MessageViewModel
import com.module.lemlin.base.BaseApplication
import com.module.lemlin.custom.SpacingItemDecoration
import com.module.lemlin.mode.ViewModeFragment
import com.module.lemlin.rxhttp.HttpServiceResponse
import com.module.lemlin.rxhttp.Status
import com.module.lemlin.rxhttp.getMsg
import com.scwang.smart.refresh.layout.SmartRefreshLayout
import com.scwang.smart.refresh.layout.api.RefreshLayout
import com.scwang.smart.refresh.layout.listener.OnLoadMoreListener
import com.scwang.smart.refresh.layout.listener.OnRefreshListener

/**
 * One instance serves a single list type; the two adapters that are not attached still exist but
 * get no rows unless their LiveData emits.
 */
class MessageMutualFragment : ViewModeFragment<MessageViewModel>() {
    /**
     * Each adapter is owned by this fragment and is fed only by its matching observer and status
     * helper.
     */
    private val mMessageLikeAdapter = MessageLikeAdapter()
    private val mMessageCommentAdapter = MessageCommentAdapter()
    private val mMessageReplyAdapter = MessageReplyAdapter()

    companion object {
        private const val EXTRA_NAME_TYPE = "EXTRA_NAME_TYPE"
        // Stores the type in the arguments Bundle so getMType can read it back, including after
        // the framework recreates the fragment.
        fun newInstance(type: Int): MessageMutualFragment {
            val args = Bundle()
            args.putInt(EXTRA_NAME_TYPE, type)
            val fragment = MessageMutualFragment()
            fragment.arguments = args
            return fragment
        }
    }

    // 1 = comments, 2 = replies, anything else = likes
    private fun getMType(): Int {
        // Null arguments or a missing key both give 0, which falls to the likes list.
        return arguments?.getInt(EXTRA_NAME_TYPE) ?: 0
    }

    override fun viewModel(): MessageViewModel {
        // Passing this fragment as the owner scopes the view model, and so its paging state, to
        // this fragment instance rather than to the activity.
        return ViewModelProvider(
            this,
            ViewModelProvider.AndroidViewModelFactory(BaseApplication.INSTANCE)
        )[MessageViewModel::class.java]
    }

    override fun initView() {
        requireView().findViewById<RecyclerView>(R.id.rvMessageMutualBody).apply {
            // Adds 15dp above the first row and below the last row, converted to pixels for the
            // current screen density.
            addItemDecoration(
                SpacingItemDecoration(
                    firstTopSpace = ConvertUtils.dp2px(15f),
                    lastBottomSpace = ConvertUtils.dp2px(15f)
                )
            )
            // Only the adapter for this fragment's type is attached, so only its observer's
            // changes are visible.
            adapter = when (getMType()) {
                1 -> mMessageCommentAdapter
                2 -> mMessageReplyAdapter
                else -> mMessageLikeAdapter
            }
        }
        // Pull-to-refresh calls the request with no argument; the resulting response's loadMore
        // flag then decides, in the observer, that the list is replaced.
        requireView().findViewById<SmartRefreshLayout>(R.id.mSmartRefreshLayout)
            .setOnRefreshListener(object : OnRefreshListener {
                override fun onRefresh(refreshLayout: RefreshLayout) {
                    when (getMType()) {
                        1 -> viewModel.messageComment()
                        2 -> viewModel.messageReply()
                        else -> viewModel.messageLike()
                    }
                }
            })
        // Load-more passes true so the view model fetches the next page, and the observer appends
        // it.
        requireView().findViewById<SmartRefreshLayout>(R.id.mSmartRefreshLayout)
            .setOnLoadMoreListener(object : OnLoadMoreListener {
                override fun onLoadMore(refreshLayout: RefreshLayout) {
                    when (getMType()) {
                        1 -> viewModel.messageComment(true)
                        2 -> viewModel.messageReply(true)
                        else -> viewModel.messageLike(true)
                    }
                }
            })
    }

    /**
     * Starts the first page for the chosen type once; later pages come only from the refresh and
     * load-more listeners.
     */
    override fun initData() {
        when (getMType()) {
            1 -> viewModel.messageComment()
            2 -> viewModel.messageReply()
            else -> viewModel.messageLike()
        }
    }

    /**
     * The three observers have the same shape and are tied to viewLifecycleOwner, so they stop
     * updating once the view is destroyed.
     */
    override fun initViewMode() {
        viewModel.messageLikeLiveData.observe(
            viewLifecycleOwner
        ) { response: HttpServiceResponse<MessageLikeResponse> ->
            if (responseStatus1LiveData(
                    response.status,
                    response.throwable
                ) != Status.SUCCESS
            ) return@observe
            // A missing body counts as a first page, so the adapter is replaced rather than
            // appended to.
            val loadMore = response.httpData?.loadMore ?: false
            val messageLikeList = response.httpData?.data?.data ?: ArrayList()
            // An empty page swaps the empty view to a no-data message; the list itself is still
            // replaced or appended below.
            if (messageLikeList.isEmpty()) mMessageLikeAdapter.setEmptyView(createViewEmptyNull("暂无数据"))
            // toMutableList gives setNewInstance a fresh mutable copy, so the adapter never holds
            // the response's own list.
            if (loadMore) mMessageLikeAdapter.addData(messageLikeList) else mMessageLikeAdapter.setNewInstance(
                messageLikeList.toMutableList()
            )
            // A short page marks the end of the data: if limit were 10 and 7 rows arrive, 7 < 10
            // adds the footer and turns off load-more, while a full 10 keeps it on.
            if (messageLikeList.size < viewModel.limit) {
                mMessageLikeAdapter.setFooterView(createViewFooter())
                requireView().findViewById<SmartRefreshLayout>(R.id.mSmartRefreshLayout)
                    .setEnableLoadMore(false)
            } else {
                // A full page, for example after a refresh of a list that had ended, drops the end
                // footer and turns load-more back on.
                mMessageLikeAdapter.removeAllFooterView()
                requireView().findViewById<SmartRefreshLayout>(R.id.mSmartRefreshLayout)
                    .setEnableLoadMore(true)
            }
        }
        // Same flow as the likes observer, applied to the comments adapter.
        viewModel.messageCommentLiveData.observe(
            viewLifecycleOwner
        ) { response: HttpServiceResponse<MessageCommentResponse> ->
            if (responseStatus2LiveData(
                    response.status,
                    response.throwable
                ) != Status.SUCCESS
            ) return@observe
            val loadMore = response.httpData?.loadMore ?: false
            val messageCommentList = response.httpData?.data?.data ?: ArrayList()
            if (messageCommentList.isEmpty()) mMessageCommentAdapter.setEmptyView(createViewEmptyNull("暂无数据"))
            if (loadMore) mMessageCommentAdapter.addData(messageCommentList) else mMessageCommentAdapter.setNewInstance(
                messageCommentList.toMutableList()
            )
            if (messageCommentList.size < viewModel.limit) {
                mMessageCommentAdapter.setFooterView(createViewFooter())
                requireView().findViewById<SmartRefreshLayout>(R.id.mSmartRefreshLayout)
                    .setEnableLoadMore(false)
            } else {
                mMessageCommentAdapter.removeAllFooterView()
                requireView().findViewById<SmartRefreshLayout>(R.id.mSmartRefreshLayout)
                    .setEnableLoadMore(true)
            }
        }
        // Same flow as the likes observer, applied to the replies adapter.
        viewModel.messageReplyLiveData.observe(
            viewLifecycleOwner
        ) { response: HttpServiceResponse<MessageReplyResponse> ->
            if (responseStatus3LiveData(
                    response.status,
                    response.throwable
                ) != Status.SUCCESS
            ) return@observe
            val loadMore = response.httpData?.loadMore ?: false
            val messageReplyList = response.httpData?.data?.data ?: ArrayList()
            if (messageReplyList.isEmpty()) mMessageReplyAdapter.setEmptyView(createViewEmptyNull("暂无数据"))
            if (loadMore) mMessageReplyAdapter.addData(messageReplyList) else mMessageReplyAdapter.setNewInstance(
                messageReplyList.toMutableList()
            )
            if (messageReplyList.size < viewModel.limit) {
                mMessageReplyAdapter.setFooterView(createViewFooter())
                requireView().findViewById<SmartRefreshLayout>(R.id.mSmartRefreshLayout)
                    .setEnableLoadMore(false)
            } else {
                mMessageReplyAdapter.removeAllFooterView()
                requireView().findViewById<SmartRefreshLayout>(R.id.mSmartRefreshLayout)
                    .setEnableLoadMore(true)
            }
        }
    }

    /**
     * Returns the status unchanged so the likes observer can go on only on SUCCESS; the side
     * effects here run for every status.
     */
    private fun responseStatus1LiveData(status: Status, throwable: Throwable?): Status {
        when (status) {
            // START shows the loading view in the likes adapter and leaves the refresh layout
            // running.
            Status.START -> {
                mMessageLikeAdapter.setEmptyView(createViewEmptyLoad())
            }

            // Both refresh and load-more are finished as failed, since the layout does not record
            // which gesture started the request.
            Status.FAILURE -> {
                requireView().findViewById<SmartRefreshLayout>(R.id.mSmartRefreshLayout)
                    .finishLoadMore(false)
                requireView().findViewById<SmartRefreshLayout>(R.id.mSmartRefreshLayout)
                    .finishRefresh(false)
                // Falls back to a fixed unknown-error text when there is no throwable or no
                // message.
                mMessageLikeAdapter.setEmptyView(createViewEmptyNull(throwable?.getMsg() ?: "未知错误"))
            }

            else -> {
                // Every status other than START and FAILURE, including SUCCESS, ends both gestures
                // as successful.
                requireView().findViewById<SmartRefreshLayout>(R.id.mSmartRefreshLayout)
                    .finishLoadMore(true)
                requireView().findViewById<SmartRefreshLayout>(R.id.mSmartRefreshLayout)
                    .finishRefresh(true)
            }
        }
        // The caller compares this to SUCCESS, so only success reaches the list update.
        return status
    }

    /**
     * Same handling as responseStatus1LiveData, but the loading and error views go to the comments
     * adapter.
     */
    private fun responseStatus2LiveData(status: Status, throwable: Throwable?): Status {
        when (status) {
            Status.START -> {
                mMessageCommentAdapter.setEmptyView(createViewEmptyLoad())
            }

            Status.FAILURE -> {
                requireView().findViewById<SmartRefreshLayout>(R.id.mSmartRefreshLayout)
                    .finishLoadMore(false)
                requireView().findViewById<SmartRefreshLayout>(R.id.mSmartRefreshLayout)
                    .finishRefresh(false)
                mMessageCommentAdapter.setEmptyView(createViewEmptyNull(throwable?.getMsg() ?: "未知错误"))
            }

            else -> {
                requireView().findViewById<SmartRefreshLayout>(R.id.mSmartRefreshLayout)
                    .finishLoadMore(true)
                requireView().findViewById<SmartRefreshLayout>(R.id.mSmartRefreshLayout)
                    .finishRefresh(true)
            }
        }
        return status
    }

    /**
     * Same handling as responseStatus1LiveData, but the loading and error views go to the replies
     * adapter.
     */
    private fun responseStatus3LiveData(status: Status, throwable: Throwable?): Status {
        when (status) {
            Status.START -> {
                mMessageReplyAdapter.setEmptyView(createViewEmptyLoad())
            }

            Status.FAILURE -> {
                requireView().findViewById<SmartRefreshLayout>(R.id.mSmartRefreshLayout)
                    .finishLoadMore(false)
                requireView().findViewById<SmartRefreshLayout>(R.id.mSmartRefreshLayout)
                    .finishRefresh(false)
                mMessageReplyAdapter.setEmptyView(createViewEmptyNull(throwable?.getMsg() ?: "未知错误"))
            }

            else -> {
                requireView().findViewById<SmartRefreshLayout>(R.id.mSmartRefreshLayout)
                    .finishLoadMore(true)
                requireView().findViewById<SmartRefreshLayout>(R.id.mSmartRefreshLayout)
                    .finishRefresh(true)
            }
        }
        return status
    }

    /**
     * This layout must contain both rvMessageMutualBody and mSmartRefreshLayout, since every
     * findViewById above uses them.
     */
    override fun getLayoutResId() = R.layout.fragment_message_mutual
}
