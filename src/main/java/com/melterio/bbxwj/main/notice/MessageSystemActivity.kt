/*
 * Shows a paged list of system messages from MessageViewModel and opens MessageDetailsActivity for
 * a tapped item. Pull-to-refresh calls viewModel.messageSystem() and load-more calls
 * messageSystem(true). Every response on messageSystemLiveData first passes through
 * responseStatus1LiveData, which ends both indicators and sets loading or error views. Only a
 * SUCCESS response changes the list. The single adapter instance is shared by the click handler,
 * the observer and the status helper.
 */
package com.melterio.bbxwj.main.notice

import android.app.Activity
import android.content.Intent
import android.widget.FrameLayout
import android.widget.ImageView
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.RecyclerView
import com.blankj.utilcode.util.ConvertUtils
import com.melterio.bbxwj.R
import com.melterio.bbxwj.main.notice.adapter.MessageSystemAdapter
import com.melterio.bbxwj.mode.vm.MessageViewModel
import com.module.lemlin.base.BaseAbstractActivity
import com.module.lemlin.base.BaseApplication
import com.module.lemlin.custom.SpacingItemDecoration
import com.module.lemlin.mode.ViewModeActivity
import com.module.lemlin.rxhttp.Status
import com.module.lemlin.rxhttp.getMsg
import com.scwang.smart.refresh.layout.SmartRefreshLayout

class MessageSystemActivity : ViewModeActivity<MessageViewModel>() {

    companion object {
        fun open(activity: Activity) {
            activity.startActivity(Intent(activity, MessageSystemActivity::class.java))
        }
    }

    override fun getLayoutResId(): Int = R.layout.activity_message_system

    /**
     * The provider is scoped to this activity, so repeated calls return the same MessageViewModel,
     * built with the application instance through AndroidViewModelFactory.
     */
    override fun viewModel(): MessageViewModel = ViewModelProvider(this, ViewModelProvider.AndroidViewModelFactory(BaseApplication.INSTANCE)).get(
            MessageViewModel::class.java)

    override fun stateBar(): BaseAbstractActivity.StatusBar = BaseAbstractActivity.StatusBar(true, color = R.color.colorWhite, view = findViewById<FrameLayout>(R.id.flMessageSystemBar))

    private val mMessageSystemAdapter: MessageSystemAdapter = MessageSystemAdapter()

    override fun initView() {
        findViewById<ImageView>(R.id.ivSMessageBulletinBack).setOnClickListener { finish() }
        val rvMessageSystemBody = findViewById<RecyclerView>(R.id.rvMessageSystemBody)
        rvMessageSystemBody.addItemDecoration(SpacingItemDecoration(0, ConvertUtils.dp2px(15f), ConvertUtils.dp2px(15f), false, false))
        rvMessageSystemBody.adapter = mMessageSystemAdapter
        // The position is looked up in the adapter's current list, so the opened id matches the
        // row as displayed.
        mMessageSystemAdapter.setOnItemClickListener { _, _, position ->
            val messageSystem = mMessageSystemAdapter.getItem(position)
            // 消息详情
            MessageDetailsActivity.openSystem(this, messageSystem.id)
        }
        // 刷新
        findViewById<SmartRefreshLayout>(R.id.mSmartRefreshLayout).setOnRefreshListener { viewModel.messageSystem() }
        // 加载更多
        findViewById<SmartRefreshLayout>(R.id.mSmartRefreshLayout).setOnLoadMoreListener { viewModel.messageSystem(true) }
    }

    /**
     * The first load uses the same first-page call as pull-to-refresh.
     */
    override fun initData() {
        // 获取数据
        viewModel.messageSystem()
    }

    override fun initViewMode() {
        // 状态回调
        viewModel.messageSystemLiveData.observe(this, { response ->
            if (responseStatus1LiveData(response.status, response.throwable) != Status.SUCCESS) return@observe
            // HTTP 状态 成功
            val loadMore = response.httpData?.loadMore ?: false
            // A missing httpData or nested data gives an empty list, so the steps below still run.
            val messageSystemList = response.httpData?.data?.data ?: arrayListOf()
            if(messageSystemList.isEmpty()) mMessageSystemAdapter.setEmptyView(createViewEmptyNull("暂无数据"))
            // A load-more response is appended; any other response replaces the whole list.
            if (loadMore) mMessageSystemAdapter.addData(messageSystemList) else mMessageSystemAdapter.setNewInstance(messageSystemList)
            // 不足一页时显示底部并关闭加载更多
            if (messageSystemList.size >= viewModel.limit) {
                // With limit 10, a response of 10 items means more pages may exist, so the footer
                // is removed and load-more stays on; 7 items instead add the footer and switch
                // load-more off.
                mMessageSystemAdapter.removeAllFooterView()
                findViewById<SmartRefreshLayout>(R.id.mSmartRefreshLayout).setEnableLoadMore(true)
            } else {
                mMessageSystemAdapter.setFooterView(createViewFooter())
                findViewById<SmartRefreshLayout>(R.id.mSmartRefreshLayout).setEnableLoadMore(false)
            }
        })
    }

    /** -通用加载数据状态- **/
    private fun responseStatus1LiveData(status: Status, throwable: Throwable?): Status {
        // Maps a request status onto the UI and returns it unchanged, so the observer can stop at
        // anything but SUCCESS. START shows the loading view and FAILURE shows the error message.
        // Any other status, SUCCESS included, ends refresh and load-more as successful.
        when (status) {
            Status.START -> {
                mMessageSystemAdapter.setEmptyView(createViewEmptyLoad())
            }
            Status.FAILURE -> {
                // Both indicators are ended because this helper does not track whether refresh or
                // load-more started the request.
                findViewById<SmartRefreshLayout>(R.id.mSmartRefreshLayout).finishLoadMore(false)
                findViewById<SmartRefreshLayout>(R.id.mSmartRefreshLayout).finishRefresh(false)
                // The fixed fallback text is used when there is no throwable or getMsg gives null.
                mMessageSystemAdapter.setEmptyView(createViewEmptyNull(throwable?.getMsg() ?: "未知错误"))
            }
            else -> {
                findViewById<SmartRefreshLayout>(R.id.mSmartRefreshLayout).finishLoadMore(true)
                findViewById<SmartRefreshLayout>(R.id.mSmartRefreshLayout).finishRefresh(true)
            }
        }
        return status
    }

}
