/*
 * Shows one status-filtered page of the user's own videos, loaded through UserViewModel and paged
 * with a SmartRefreshLayout. Refresh and load-more both go through initData(Boolean), which reads
 * the status from the arguments. Results arrive on videoDraftLiveData, where
 * responseStatus1LiveData first settles the refresh and empty-view UI, and then the list is
 * replaced or appended. Row buttons store the clicked item in mVideoDraftItem before opening a
 * popup, so the delete confirmation acts on the last clicked row. A successful delete and a
 * login-success event both reload the first page.
 */
package com.melterio.bbxwj.main.host.side

import android.os.Bundle
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.RecyclerView
import com.blankj.utilcode.util.ConvertUtils
import com.melterio.bbxwj.R
import com.melterio.bbxwj.entity.VideoDraft
import com.melterio.bbxwj.main.host.adpter.VideoWorksAdapter
import com.melterio.bbxwj.main.video.VideoEditingActivity
import com.melterio.bbxwj.mode.vm.UserViewModel
import com.module.lemlin.base.BaseApplication
import com.module.lemlin.custom.SpacingItemDecoration
import com.module.lemlin.mode.ViewModeFragment
import com.module.lemlin.rxhttp.Status
import com.module.lemlin.rxhttp.getCode
import com.module.lemlin.rxhttp.getMsg
import com.module.lemlin.view.DialogHintPopup
import com.module.lemlin.view.LoadingDialog
import com.module.lemlin.view.LoginAuthPopup
import com.scwang.smart.refresh.layout.SmartRefreshLayout

/**
 * MainWorksFragment - 「我的视频」列表页
 *
 * 【实现功能】
 * 1. 按传入的 status 展示「我的视频」列表。
 * 2. 视频列表支持下拉刷新与上拉加载。
 * 3. 操作：编辑（跳转 VideoEditingActivity.openModify）、删除（二次确认后 UserViewModel.videoDelete）、
 *    查看拒绝原因（弹窗展示 reject_reason）。
 *
 * 【关联类】
 * - UserViewModel：userMyVideos（拉取列表）、videoDelete（删除）；LiveData 为 videoDraftLiveData、videoDeleteLiveData。
 * - VideoWorksAdapter：视频列表 RecyclerView 的 Adapter（BaseQuickAdapter）。
 * - VideoDraft：列表项模型。
 * - VideoEditingActivity：openModify(activity, VideoDraft) 打开视频编辑。
 * - DialogHintPopup：删除二次确认、拒绝原因展示的公共弹窗。
 * - LoadingDialog：删除时显示加载框。
 * - SpacingItemDecoration：RecyclerView 间距（ConvertUtils.dp2px(15f)）。
 * - SmartRefreshLayout：下拉刷新、上拉加载（R.id.mSmartRefreshLayout）。
 * - createViewEmptyLoad() / createViewEmptyNull(String) / createViewFooter()：列表空状态与底部提示。
 *
 * 【核心参数与返回值】
 * - newInstance(status)：status 存入 arguments，作为列表筛选条件。
 * - getLayoutResId()：返回 R.layout.fragment_main_works。
 * - initData(isLoadMore)：取 arguments 的 status，调用 viewModel.userMyVideos(status, isLoadMore)。
 */
class MainWorksFragment : ViewModeFragment<UserViewModel>() {

    companion object {
        private const val EXTRA_NAME_STATUS = "EXTRA_NAME_STATUS"

        /** 新建 Fragment 实例（传入筛选状态） */
        fun newInstance(status: Int): MainWorksFragment {
            val bundle = Bundle()
            bundle.putInt(EXTRA_NAME_STATUS, status)
            val fragment = MainWorksFragment()
            fragment.arguments = bundle
            return fragment
        }
    }

    /** 当前操作的视频项（编辑/删除/查看原因时由列表点击设置，供弹窗确认回调使用） */
    private var mVideoDraftItem: VideoDraft? = null

    /** 视频列表 RecyclerView 的 Adapter */
    private val videoWorksAdapter: VideoWorksAdapter = VideoWorksAdapter()

    /** 删除的二次确认弹窗 */
    private val deleteHintPopup: DialogHintPopup by lazy {
        // The confirm callback deletes by the row id as a string. If no row was ever clicked,
        // mVideoDraftItem is null, nothing is sent, and the popup still closes. Referring to
        // deleteHintPopup inside its own lazy initializer works because the lambda runs only after
        // initialization has finished.
        DialogHintPopup(requireContext(), { _ ->
            mVideoDraftItem?.let { viewModel.videoDelete(it.id.toString()) }
            deleteHintPopup.dismiss()
        }, {
            deleteHintPopup.dismiss()
        })
    }

    /** 展示拒绝原因的弹窗 */
    private val reasonHintPopup: DialogHintPopup by lazy {
        // Both buttons only dismiss the popup. The cancel button is hidden when the popup is
        // shown.
        DialogHintPopup(requireContext(), { _ ->
            reasonHintPopup.dismiss()
        }, {
            reasonHintPopup.dismiss()
        })
    }

    /**
     * The ViewModelProvider is scoped to this fragment, so each fragment instance gets its own
     * UserViewModel rather than one shared with the activity.
     */
    override fun viewModel(): UserViewModel {
        return ViewModelProvider(this, ViewModelProvider.AndroidViewModelFactory(BaseApplication.INSTANCE)).get(UserViewModel::class.java)
    }

    override fun initView() {
        view?.findViewById<RecyclerView>(R.id.rvWorksBody)?.let { recyclerView ->
            recyclerView.addItemDecoration(SpacingItemDecoration(0, ConvertUtils.dp2px(15F), ConvertUtils.dp2px(15F), false , false))
            // The adapter gets the same status that the requests use, and falls back to 0 when the
            // arguments are missing.
            videoWorksAdapter.status = arguments?.getInt(EXTRA_NAME_STATUS, 0) ?: 0
            recyclerView.adapter = videoWorksAdapter
            videoWorksAdapter.setOnItemChildClickListener { _, inView, position ->
                val item = videoWorksAdapter.getItem(position)
                // The item is stored before branching so that the popup callbacks later see this
                // row.
                mVideoDraftItem = item
                when (inView.id) {
                    R.id.tvWorksDelete -> { // 删除按钮点击
                        deleteHintPopup.setTextTitle("提示")?.setTextMessage("确定删除视频内容，不可修复")?.setTextCancel("取消")?.setTextConfirm("删除")?.showPopupWindow()
                    }
                    R.id.tvWorksReason -> { // 查看拒绝原因按钮点击
                        reasonHintPopup.isTextCancelGone(true)?.setTextTitle("提示")?.setTextMessage(item.reject_reason)?.setTextConfirm("好的")?.showPopupWindow()
                    }
                    R.id.tvWorksEdit -> { // 编辑按钮点击
                        VideoEditingActivity.openModify(requireActivity(), item)
                    }
                }
            }
            // Refresh passes false so the response replaces the list, and load-more passes true so
            // it is appended.
            view?.findViewById<SmartRefreshLayout>(R.id.mSmartRefreshLayout)?.setOnRefreshListener { initData(false) }
            view?.findViewById<SmartRefreshLayout>(R.id.mSmartRefreshLayout)?.setOnLoadMoreListener { initData(true) }
        }
    }

    override fun initData() {
        // The first load is always a refresh.
        initData(false)
    }

    /** 根据 status（arguments 中 EXTRA_NAME_STATUS）与 isLoadMore 调用 viewModel.userMyVideos 拉取列表 */
    private fun initData(isLoadMore: Boolean) {
        // Without arguments no request is made, unlike initView, which falls back to status 0.
        arguments?.let {
            viewModel.userMyVideos(it.getInt(EXTRA_NAME_STATUS, 0), isLoadMore)
        }
    }

    override fun initViewMode() {
        viewModel.videoDraftLiveData.observe(this) {
            when (responseStatus1LiveData(it.status, it.throwable)) {
                Status.SUCCESS -> {
                    // The loadMore flag carried back in the response decides between appending and
                    // replacing, so the request's intent survives the async round trip.
                    val loadMore: Boolean = it.httpData?.loadMore ?: false
                    val lists: MutableList<VideoDraft> = it.httpData?.data?.data ?: arrayListOf()
                    // An empty page swaps the loading placeholder for a "no data" view before the
                    // data is applied.
                    if (lists.isEmpty()) {
                        videoWorksAdapter.setEmptyView(createViewEmptyNull("暂无数据"))
                    }
                    if (loadMore) {
                        videoWorksAdapter.addData(lists)
                    } else {
                        videoWorksAdapter.setNewInstance(lists)
                    }
                    // A page shorter than viewModel.limit is treated as the last page. For
                    // example, with a limit of 10, a page of 7 adds the footer and disables
                    // load-more. A full page of 10 keeps load-more on, so the next request may
                    // return 0 items and only then show the footer.
                    if (lists.size < viewModel.limit ) {
                        videoWorksAdapter.setFooterView(createViewFooter())
                        view?.findViewById<SmartRefreshLayout>(R.id.mSmartRefreshLayout)?.setEnableLoadMore(false)
                    } else {
                        videoWorksAdapter.removeAllFooterView()
                        view?.findViewById<SmartRefreshLayout>(R.id.mSmartRefreshLayout)?.setEnableLoadMore(true)
                    }
                }
                else -> {}
            }
        }
        viewModel.videoDeleteLiveData.observe(this) {
            when (responseStatus2LiveData(it.status, it.throwable)) {
                // After a successful delete the list reloads from the first page instead of
                // removing the row locally.
                Status.SUCCESS -> initData(false)
                else -> {}
            }
        }
    }

    override fun onEventMainThread(any: Any) {
        // Events of other types are ignored, and only a login success triggers a reload.
        if (any !is LoginAuthPopup.Action) return
        if (any == LoginAuthPopup.Action.ACTION_LOGIN_SUCCESS) {
            initData()
        }
    }

    /** 列表请求状态：START 显示空状态加载中；FAILURE 结束刷新/加载并显示空状态错误信息；其余结束刷新/加载。返回当前 status */
    private fun responseStatus1LiveData(status: Status, throwable: Throwable?): Status {
        // Applies the UI side effects and returns the status unchanged, so the caller can switch
        // on it in the same expression.
        when (status) {
            Status.START -> {
                videoWorksAdapter.setEmptyView(createViewEmptyLoad())
            }
            Status.FAILURE -> {
                // Both the load-more and refresh indicators are finished because the failed
                // request could have been either one, and false marks the attempt as failed.
                view?.findViewById<SmartRefreshLayout>(R.id.mSmartRefreshLayout)?.finishLoadMore(false)
                view?.findViewById<SmartRefreshLayout>(R.id.mSmartRefreshLayout)?.finishRefresh(false)
                videoWorksAdapter.setEmptyView(createViewEmptyNull(throwable?.getMsg() ?: "未知错误"))
            }
            else -> {
                // This branch covers SUCCESS and every other non-START, non-FAILURE status.
                view?.findViewById<SmartRefreshLayout>(R.id.mSmartRefreshLayout)?.finishLoadMore(true)
                view?.findViewById<SmartRefreshLayout>(R.id.mSmartRefreshLayout)?.finishRefresh(true)
            }
        }
        return status
    }

    /** 删除请求状态：START 显示 LoadingDialog；FAILURE 关闭 dialog 并 toast；其余关闭 dialog。返回当前 status */
    private fun responseStatus2LiveData(status: Status, throwable: Throwable?): Status {
        when (status) {
            Status.START -> {
                // The loading dialog opens on START and is dismissed on every other status.
                LoadingDialog.show(requireContext(), R.layout.dialog_load_style_1)
            }
            Status.FAILURE -> {
                LoadingDialog.dismiss()
                // The code and message are both null when no throwable is supplied.
                toast(throwable?.getCode(), throwable?.getMsg())
            }
            else -> {
                LoadingDialog.dismiss()
            }
        }
        return status
    }

    override fun getLayoutResId(): Int = R.layout.fragment_main_works

}
