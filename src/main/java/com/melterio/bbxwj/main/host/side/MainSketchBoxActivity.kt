/*
 * The draft box screen, working in one of two modes chosen by the type extra. For any type other
 * than 2, it lists the user's videos with status 4 through userMyVideos. Type 2 lists private
 * drafts, and only after the access password has come through passwordLiveData. initData picks
 * between an immediate load, the verify popup and the set-password hint, based on the cached
 * user's password_set. Both load paths end in videoDraftLiveData, whose observer fills or extends
 * the adapter and decides whether more pages exist. The Edit button toggles a selection mode whose
 * Delete button asks for confirmation, and a successful delete leaves the mode and reloads the
 * first page.
 */
package com.melterio.bbxwj.main.host.side

import android.app.Activity
import android.content.Intent
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.RecyclerView
import com.blankj.utilcode.util.ConvertUtils
import com.blankj.utilcode.util.GsonUtils
import com.blankj.utilcode.util.SPStaticUtils
import com.melterio.bbxwj.R
import com.melterio.bbxwj.app.RZApplication
import com.melterio.bbxwj.app.USER_INFO_ME
import com.melterio.bbxwj.entity.VideoDraft
import com.melterio.bbxwj.main.host.adpter.VideoDraftAdapter
import com.melterio.bbxwj.main.video.VideoEditingActivity
import com.melterio.bbxwj.mode.vm.UserViewModel
import com.melterio.bbxwj.popup.PasswordSettingPopup
import com.melterio.bbxwj.popup.PasswordVerifyPopup
import com.module.lemlin.base.BaseApplication
import com.module.lemlin.custom.SpacingItemDecoration
import com.module.lemlin.mode.ViewModeActivity
import com.module.lemlin.rxhttp.Status
import com.module.lemlin.rxhttp.getCode
import com.module.lemlin.rxhttp.getMsg
import com.module.lemlin.view.DialogHintPopup
import com.module.lemlin.view.LoadingDialog
import com.scwang.smart.refresh.layout.SmartRefreshLayout

/**
 * 草稿箱：type 1 视频草稿箱（my_videos 的草稿状态），type 2 私人草稿箱（访问密码）
 */
class MainSketchBoxActivity : ViewModeActivity<UserViewModel>() {

    companion object {
        private const val EXTRA_KEY_TITLE = "EXTRA_KEY_TITLE"
        private const val EXTRA_KEY_TYPE = "EXTRA_KEY_TYPE"

        /**
         * my_videos status of the video draft box (the videos saved with act=2). Statuses 1, 2 and
         * 3 are the review states of MainWorksActivity.
         */
        const val STATUS_VIDEO_DRAFT = 4

        /**
         * The title goes into the bar, and the type picks the mode.
         */
        fun open(activity: Activity, title: String, type: Int) {
            val intent = Intent(activity, MainSketchBoxActivity::class.java)
            intent.putExtra(EXTRA_KEY_TITLE, title)
            intent.putExtra(EXTRA_KEY_TYPE, type)
            activity.startActivity(intent)
        }
    }

    /**
     * Item click, selection state and the selected count all live in this adapter.
     */
    internal val sketchAdapter = VideoDraftAdapter()

    /**
     * Each popup is built on first use by its creator, which receives this activity.
     */
    internal val deleteHintPopup: DialogHintPopup by lazy(DeleteHintPopupCreator(this))

    internal val pwdSettingPopup: PasswordSettingPopup by lazy(PwdSettingPopupCreator(this))

    private val pwdSetHintPopup: DialogHintPopup by lazy(PwdSetHintPopupCreator(this))

    private val pwdVerifyPopup: PasswordVerifyPopup by lazy(PwdVerifyPopupCreator(this))

    /**
     * The type is read from the intent on every access, and it is 1 when the extra is missing.
     */
    private val mType: Int
        get() = intent.getIntExtra(EXTRA_KEY_TYPE, 1)

    // The private box's password, kept after a verify for refresh and load-more.
    private var mPassword: String? = null

    /**
     * The view model is scoped to this activity and created with the application-wide instance.
     */
    override fun viewModel(): UserViewModel = ViewModelProvider(
        this,
        ViewModelProvider.AndroidViewModelFactory(BaseApplication.INSTANCE)
    ).get(UserViewModel::class.java)

    override fun getLayoutResId(): Int = R.layout.activity_main_sketch_box

    override fun stateBar(): StatusBar =
        StatusBar(true, R.color.colorWhite, view = findViewById<FrameLayout>(R.id.flSketchBoxBar))

    override fun initView() {
        findViewById<ImageView>(R.id.ivSketchBoxBack).setOnClickListener { finish() }
        findViewById<TextView>(R.id.tvSketchBoxTitle).text = intent.getStringExtra(EXTRA_KEY_TITLE)
        findViewById<RecyclerView>(R.id.rvSketchBoxBody).apply {
            // The decoration gives no space between drafts, 15dp above the first and 15dp below
            // the last, and none at the side edges.
            addItemDecoration(SpacingItemDecoration(0, ConvertUtils.dp2px(15f), ConvertUtils.dp2px(15f), false, false))
            adapter = sketchAdapter
        }
        // Outside action mode a row opens the editor; in action mode the adapter toggles it.
        sketchAdapter.setOnItemClickListener { _, _, position ->
            VideoEditingActivity.openModify(this, sketchAdapter.getItem(position))
        }
        // The button toggles selection mode, and setAction also relabels it and shows or hides the
        // action bar.
        findViewById<TextView>(R.id.tvSketchBoxEdit).setOnClickListener { setAction(!sketchAdapter.isAction) }
        findViewById<TextView>(R.id.tvSketchBoxDelete).setOnClickListener {
            // DeleteHintPopupConfirm needs at least one selected draft.
            if (sketchAdapter.videoSelectList().isEmpty()) return@setOnClickListener
            deleteHintPopup.setText("提示", "确定删除所选草稿，不可修复", "删除", "取消").showPopupWindow()
        }
        findViewById<SmartRefreshLayout>(R.id.mSmartRefreshLayout).apply {
            setOnRefreshListener { loadDrafts(false) }
            setOnLoadMoreListener { loadDrafts(true) }
        }
    }

    override fun initData() {
        // Type 1, or any other value except 2, loads at once. Type 2 first needs a password.
        if (mType != 2) {
            loadDrafts(false)
        } else if (RZApplication.userInfoMe()?.password_set == 1) {
            pwdVerifyPopup.showPopupWindow()
        } else {
            // Back and outside taps are turned off, so the user has to pick one of the two
            // buttons.
            pwdSetHintPopup.setText("提示", "您还未设置访问密码，请先设置", "去设置", "退出")
                .setBackPressEnable(false).setOutSideDismiss(false).showPopupWindow()
        }
    }

    /**
     * isLoadMore false asks for the first page, and true asks for the next page.
     */
    private fun loadDrafts(isLoadMore: Boolean) {
        if (mType != 2) {
            viewModel.userMyVideos(STATUS_VIDEO_DRAFT, isLoadMore)
            return
        }
        // The field is copied to a local so that the null check holds for the call below.
        val password = mPassword
        if (password == null) {
            // With no password yet, there is nothing to load, and this only stops the refresh and
            // load-more indicators.
            findViewById<SmartRefreshLayout>(R.id.mSmartRefreshLayout).finishRefresh().finishLoadMore()
        } else {
            viewModel.userPrivateDraftVideos(password, isLoadMore)
        }
    }

    private fun setAction(isAction: Boolean) {
        // Leaving the mode unchecks every draft, so the next time the mode is entered it starts
        // with nothing checked.
        if (!isAction) sketchAdapter.data.forEach { it.isChecked = false }
        sketchAdapter.isAction = isAction
        // The count is reset in both directions so that the delete label reads 0 right away.
        sketchAdapter.selectCountLiveData.value = 0
        findViewById<TextView>(R.id.tvSketchBoxEdit).text = if (isAction) "完成" else "管理"
        findViewById<View>(R.id.llSketchBoxAction).visibility = if (isAction) View.VISIBLE else View.GONE
    }

    override fun initViewMode() {
        // The delete button shows the count, for example 删除(2), and is disabled at 0.
        sketchAdapter.selectCountLiveData.observe(this) { count ->
            findViewById<TextView>(R.id.tvSketchBoxDelete).apply {
                text = "删除($count)"
                isEnabled = count > 0
            }
        }
        // The password is kept in mPassword for later refreshes and pages, and the first private
        // load is made with the view model's default paging argument.
        viewModel.passwordLiveData.observe(this) {
            mPassword = it
            viewModel.userPrivateDraftVideos(it)
        }
        viewModel.videoDraftLiveData.observe(this) {
            val refreshLayout = findViewById<SmartRefreshLayout>(R.id.mSmartRefreshLayout)
            when (it.status) {
                // While a load is in progress, the loading view is set as the adapter's empty
                // view.
                Status.START -> sketchAdapter.setEmptyView(createViewEmptyLoad())
                Status.FAILURE -> {
                    refreshLayout.finishRefresh(false).finishLoadMore(false)
                    sketchAdapter.setEmptyView(createViewEmptyNull(it.throwable?.getMsg() ?: "未知错误"))
                    // A wrong password keeps the verify popup open under the server's msg.
                    toast(it.throwable?.getCode(), it.throwable?.getMsg())
                }
                Status.SUCCESS -> {
                    refreshLayout.finishRefresh(true).finishLoadMore(true)
                    // The verify popup closes only on a successful private load, so a failed one
                    // leaves it up for another try.
                    if (mType == 2 && pwdVerifyPopup.isShowing) pwdVerifyPopup.dismiss()
                    // The response's loadMore flag, not the caller's, decides between appending
                    // and replacing.
                    val loadMore = it.httpData?.loadMore ?: false
                    val lists: MutableList<VideoDraft> = it.httpData?.data?.data ?: arrayListOf()
                    if (lists.isEmpty()) sketchAdapter.setEmptyView(createViewEmptyNull("暂无数据"))
                    if (loadMore) sketchAdapter.addData(lists) else sketchAdapter.setNewInstance(lists)
                    // A page shorter than the view model's limit is taken as the last one. With
                    // limit 10, a page of 7 ends loading. A full page of 10 keeps loading on, and
                    // if the next page comes back empty, loading stops then.
                    if (lists.size < viewModel.limit) {
                        sketchAdapter.setFooterView(createViewFooter())
                        refreshLayout.setEnableLoadMore(false)
                    } else {
                        sketchAdapter.removeAllFooterView()
                        refreshLayout.setEnableLoadMore(true)
                    }
                }
                else -> {}
            }
        }
        // The loading dialog shows only while the delete request runs, and every status other than
        // START dismisses it.
        viewModel.videoDeleteLiveData.observe(this) {
            when (it.status) {
                Status.START -> LoadingDialog.show(this, R.layout.dialog_load_style_1)
                Status.FAILURE -> {
                    LoadingDialog.dismiss()
                    toast(it.throwable?.getCode(), it.throwable?.getMsg())
                }
                // After a delete, the mode is left first, and then the list is reloaded from page
                // one.
                Status.SUCCESS -> {
                    LoadingDialog.dismiss()
                    setAction(false)
                    loadDrafts(false)
                }
                else -> LoadingDialog.dismiss()
            }
        }
        // A sent SMS code starts the countdown in the setting popup.
        viewModel.userSmsLiveData.observe(this) {
            if (it.status == Status.SUCCESS) pwdSettingPopup.startCodeDownTime()
            if (it.status == Status.FAILURE) toast(it.throwable?.getCode(), it.throwable?.getMsg())
        }
        // Failures only show a toast. On success, the cached user is updated, the setting popup
        // and the hint close, and the verify popup opens unless it is already showing.
        viewModel.userSetPwdLiveData.observe(this) {
            if (it.status == Status.FAILURE) toast(it.throwable?.getCode(), it.throwable?.getMsg())
            if (it.status != Status.SUCCESS) return@observe
            toast(null, it.httpData?.msg ?: "设置成功")
            // The cached user now has a password, so the next visit asks for it.
            RZApplication.userInfoMe()?.let { me ->
                SPStaticUtils.put(USER_INFO_ME, GsonUtils.toJson(me.copy(password_set = 1)))
            }
            pwdSettingPopup.dismiss()
            if (pwdSetHintPopup.isShowing) pwdSetHintPopup.dismiss()
            if (!pwdVerifyPopup.isShowing) pwdVerifyPopup.showPopupWindow()
        }
    }
}
