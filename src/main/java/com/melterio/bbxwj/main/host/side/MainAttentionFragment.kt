/*
 * Shows a paged attention list for the status passed through the fragment arguments, fetched
 * through UserViewModel and drawn by AttentionAdapter. Pull-to-refresh and initial data call
 * userAttention with the status, load-more calls it with the flag true, and every result comes
 * back through userAttentionLiveData. The observer first lets responseStatus1LiveData close the
 * refresh indicators and set loading or error views, then replaces or appends items only on
 * success. Whether load-more stays enabled depends on the page size compared with viewModel.limit,
 * and a login-success event repeats the initial load.
 */
package com.melterio.bbxwj.main.host.side

import android.os.Bundle
import android.view.View
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.RecyclerView
import com.blankj.utilcode.util.ConvertUtils
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.melterio.bbxwj.R
import com.melterio.bbxwj.main.host.adpter.AttentionAdapter
import com.melterio.bbxwj.main.notice.MessageChatActivity
import com.melterio.bbxwj.mode.vm.UserViewModel
import com.module.lemlin.base.BaseApplication
import com.module.lemlin.custom.SpacingItemDecoration
import com.module.lemlin.mode.ViewModeFragment
import com.module.lemlin.rxhttp.Status
import com.module.lemlin.rxhttp.getMsg
import com.module.lemlin.view.LoginAuthPopup
import com.scwang.smart.refresh.layout.SmartRefreshLayout

class MainAttentionFragment : ViewModeFragment<UserViewModel>() {

    companion object {

        private const val EXTRA_NAME_STATUS = "EXTRA_NAME_STATUS"
        /**
         * The status goes into the arguments Bundle, which Android restores when it recreates the
         * fragment, so mStatus stays valid after recreation.
         */
        fun newInstance(status: Int): MainAttentionFragment {
            val bundle = Bundle()
            bundle.putInt(EXTRA_NAME_STATUS, status)

            val fragment = MainAttentionFragment()
            fragment.arguments = bundle
            return fragment
        }
    }

    private val mAttentionAdapter = AttentionAdapter()

    /**
     * Re-read from arguments on every access, and 0 when the fragment has no arguments.
     */
    private val mStatus: Int
        get() = arguments?.getInt(EXTRA_NAME_STATUS) ?: 0

    /**
     * Scoped to this fragment, so each instance keeps its own UserViewModel and LiveData.
     */
    override fun viewModel(): UserViewModel = ViewModelProvider(
        this,
        ViewModelProvider.AndroidViewModelFactory(BaseApplication.INSTANCE)
    ).get(UserViewModel::class.java)

    override fun getLayoutResId(): Int = R.layout.fragment_main_attention

    override fun initView() {
        requireView().findViewById<RecyclerView>(R.id.rvAttentionBody).apply {
            addItemDecoration(
                SpacingItemDecoration(
                    0,
                    ConvertUtils.dp2px(15f),
                    ConvertUtils.dp2px(15f),
                    false,
                    false
                )
            )
            adapter = mAttentionAdapter
        }
        // Only the tvAttentionPrivate child is handled; it opens a chat with that row's nickname
        // and id.
        mAttentionAdapter.setOnItemChildClickListener { _, view: View, i: Int ->
            val item = mAttentionAdapter.getItem(i)
            when (view.id) {
                R.id.tvAttentionPrivate -> {
                    MessageChatActivity.open(requireActivity(), item.nickname, item.id)
                }
            }
        }
        requireView().findViewById<SmartRefreshLayout>(R.id.mSmartRefreshLayout)
            .setOnRefreshListener {
                viewModel.userAttention(mStatus)
            }
        requireView().findViewById<SmartRefreshLayout>(R.id.mSmartRefreshLayout)
            .setOnLoadMoreListener {
                viewModel.userAttention(mStatus, true)
            }
    }

    override fun initData() {
        viewModel.userAttention(mStatus)
    }

    override fun initViewMode() {
        viewModel.userAttentionLiveData.observe(viewLifecycleOwner) {
            if (responseStatus1LiveData(it.status, it.throwable) != Status.SUCCESS) return@observe
            // Missing response parts fall back to status 0, a non-load-more result and an empty
            // list, so a null body clears the list.
            val status = it.httpData?.status ?: 0
            val loadMore = it.httpData?.loadMore ?: false
            val list = it.httpData?.data?.list ?: arrayListOf()
            mAttentionAdapter.status = status
            // The empty view shows only while the adapter holds no items, so an empty load-more
            // page leaves earlier items visible and an empty refresh says so.
            if (list.isEmpty()) mAttentionAdapter.setEmptyView(
                createViewEmptyNull("暂无数据")
            )
            // A load-more result is appended to the current items, and any other result replaces
            // them.
            if (loadMore) mAttentionAdapter.addData(list) else mAttentionAdapter.setNewInstance(list)
            // With a limit of 10, a page of 7 items adds the end footer and turns load-more off. A
            // full page of 10 keeps load-more on, so a later empty page is what closes it.
            if (list.size < viewModel.limit) {
                mAttentionAdapter.setFooterView(createViewFooter())
                requireView().findViewById<SmartRefreshLayout>(R.id.mSmartRefreshLayout)
                    .setEnableLoadMore(false)
            } else {
                mAttentionAdapter.removeAllFooterView()
                requireView().findViewById<SmartRefreshLayout>(R.id.mSmartRefreshLayout)
                    .setEnableLoadMore(true)
            }
        }
    }

    override fun onEventMainThread(any: Any) {
        // Other event types are ignored.
        if (any !is LoginAuthPopup.Action) return
        when (any) {
            LoginAuthPopup.Action.ACTION_LOGIN_SUCCESS -> {
                initData()
            }
            else -> {}
        }
    }

    // Updates the refresh layout and empty view for the given status and returns it unchanged.
    private fun responseStatus1LiveData(status: Status, throwable: Throwable?): Status {
        when (status) {
            // START shows only the loading view, and the observer then returns without touching
            // the list.
            Status.START -> mAttentionAdapter.setEmptyView(createViewEmptyLoad())
            // FAILURE closes both indicators as failed and shows the error message, or a fixed
            // text when the throwable has none.
            Status.FAILURE -> {
                requireView().findViewById<SmartRefreshLayout>(R.id.mSmartRefreshLayout)
                    .finishLoadMore(false)
                requireView().findViewById<SmartRefreshLayout>(R.id.mSmartRefreshLayout)
                    .finishRefresh(false)
                mAttentionAdapter.setEmptyView(
                    createViewEmptyNull(
                        throwable?.getMsg() ?: "未知错误"
                    )
                )
            }
            else -> {
                // Every other status closes both the load-more and refresh indicators, because
                // which gesture started the request isn't tracked.
                requireView().findViewById<SmartRefreshLayout>(R.id.mSmartRefreshLayout)
                    .finishLoadMore(true)
                requireView().findViewById<SmartRefreshLayout>(R.id.mSmartRefreshLayout)
                    .finishRefresh(true)
            }
        }
        // The caller continues to the list update only when this value is SUCCESS.
        return status
    }
}
