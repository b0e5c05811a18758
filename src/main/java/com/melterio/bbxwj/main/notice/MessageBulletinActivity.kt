/*
 * Shows a paged list of announcements loaded through MessageViewModel. initData and
 * pull-to-refresh request pages with no argument, and load-more passes true. A single observer on
 * messageAnnouncementsLiveData first has responseStatus1LiveData close the refresh layout and set
 * the loading or error view. It then replaces or appends the adapter rows and turns load-more on
 * or off by comparing the page size with viewModel.limit. Tapping a row opens
 * MessageDetailsActivity with that announcement's id.
 */
package com.melterio.bbxwj.main.notice

import android.app.Activity
import android.content.Intent
import android.widget.FrameLayout
import android.widget.ImageView
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.RecyclerView
import com.blankj.utilcode.util.ConvertUtils
import com.melterio.bbxwj.R
import com.melterio.bbxwj.main.notice.adapter.MessageBulletinAdapter
import com.melterio.bbxwj.mode.vm.MessageViewModel
import com.module.lemlin.base.BaseApplication
import com.module.lemlin.custom.SpacingItemDecoration
import com.module.lemlin.mode.ViewModeActivity
import com.module.lemlin.rxhttp.Status
import com.module.lemlin.rxhttp.getMsg
import com.scwang.smart.refresh.layout.SmartRefreshLayout

class MessageBulletinActivity : ViewModeActivity<MessageViewModel>() {

    /**
     * The list, the observer and the status helper all share this one adapter, so it holds every
     * page loaded so far.
     */
    private val mMessageBulletinAdapter = MessageBulletinAdapter()

    /**
     * Uses the application-wide factory so the view model can get the application instance from
     * BaseApplication.INSTANCE.
     */
    override fun viewModel(): MessageViewModel =
        ViewModelProvider(
            this,
            ViewModelProvider.AndroidViewModelFactory(BaseApplication.INSTANCE)
        ).get(MessageViewModel::class.java)

    override fun stateBar(): StatusBar = StatusBar(
        true, R.color.colorWhite,
        android.R.color.white, findViewById(R.id.flMessageBulletinBar)
    )

    override fun getLayoutResId(): Int = R.layout.activity_message_bulletin

    override fun initView() {
        findViewById<ImageView>(R.id.ivSMessageBulletinBack).setOnClickListener {
            finish()
        }
        /*公告*/
        findViewById<RecyclerView>(R.id.rvMessageBulletinBody)
            .apply {
                this.addItemDecoration(
                    SpacingItemDecoration(0, ConvertUtils.dp2px(15f), ConvertUtils.dp2px(15f), false, false)
                )
                this.adapter = mMessageBulletinAdapter
                mMessageBulletinAdapter
                    .setOnItemClickListener { _, _, position ->
                        val announcement = mMessageBulletinAdapter.getItem(position)
                        // The id is read from the adapter's current data, so it matches whatever
                        // rows the observer last set or appended.
                        MessageDetailsActivity.openBulletin(this@MessageBulletinActivity, announcement.id)
                    }
            }
        findViewById<SmartRefreshLayout>(R.id.mSmartRefreshLayout)
            .setOnRefreshListener {
                viewModel.messageAnnouncements()
            }
        findViewById<SmartRefreshLayout>(R.id.mSmartRefreshLayout)
            .setOnLoadMoreListener {
                // The observer's choice between appending and replacing rows comes from the
                // response's loadMore flag, not from this argument.
                viewModel.messageAnnouncements(true)
            }
    }

    override fun initData() {
        viewModel.messageAnnouncements()
    }

    override fun initViewMode() {
        /*消息_公告*/
        viewModel.messageAnnouncementsLiveData
            .observe(this, Observer { response ->
                if (responseStatus1LiveData(response.status, response.throwable) != Status.SUCCESS) return@Observer
                val loadMore = response.httpData?.loadMore ?: false
                // A missing body becomes an empty list, so the size check below still runs and
                // turns load-more off.
                val announcementList = response.httpData?.data?.data ?: mutableListOf()
                // The empty view only shows when the adapter ends up with no rows.
                if (announcementList.isEmpty()) {
                    mMessageBulletinAdapter.setEmptyView(createViewEmptyNull("暂无数据"))
                }

                if (loadMore) {
                    mMessageBulletinAdapter.addData(announcementList)
                } else {
                    mMessageBulletinAdapter.setNewInstance(announcementList)
                }

                // With a limit of 10, a page of 7 rows shows the footer and disables load-more. A
                // page of exactly 10 keeps load-more on, so one more request is needed to find the
                // end.
                if (announcementList.size < viewModel.limit) {
                    mMessageBulletinAdapter.setFooterView(createViewFooter())
                    findViewById<SmartRefreshLayout>(R.id.mSmartRefreshLayout).setEnableLoadMore(false)
                } else {
                    mMessageBulletinAdapter.removeAllFooterView()
                    findViewById<SmartRefreshLayout>(R.id.mSmartRefreshLayout).setEnableLoadMore(true)
                }
            })
    }

    /**
     * Returns the status unchanged so the observer can filter on it. FAILURE ends both refresh and
     * load-more as failed and shows the error message, or a fallback text. Any status other than
     * START or FAILURE ends both as successful.
     */
    private fun responseStatus1LiveData(status: Status, throwable: Throwable?): Status {
        if (status == Status.START) {
            mMessageBulletinAdapter.setEmptyView(createViewEmptyLoad())
        } else {
            if (status == Status.FAILURE) {
                findViewById<SmartRefreshLayout>(R.id.mSmartRefreshLayout).finishLoadMore(false)
                findViewById<SmartRefreshLayout>(R.id.mSmartRefreshLayout).finishRefresh(false)
                mMessageBulletinAdapter.setEmptyView(
                    createViewEmptyNull(
                        throwable?.getMsg() ?: "未知错误"
                    )
                )
            } else {
                findViewById<SmartRefreshLayout>(R.id.mSmartRefreshLayout).finishLoadMore(true)
                findViewById<SmartRefreshLayout>(R.id.mSmartRefreshLayout).finishRefresh(true)
            }
        }
        return status
    }

    companion object {
        /**
         * Starts the screen with no extras, because the list is fetched on its own in initData.
         */
        fun open(activity: Activity) {
            activity.startActivity(Intent(activity, MessageBulletinActivity::class.java))
        }
    }
}
