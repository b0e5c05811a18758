/*
 * Shows the signed-in user's profile and lets them change the avatar, nickname and introduction.
 * initView fills the views from cached user info and wires the clicks, initData asks the view
 * model for fresh data, and initViewMode observes the results. The avatar path runs from a
 * permission request to the Matisse picker (request code 100), then onActivityResult uploads the
 * first picked path. A successful upload puts the URL in mUserRequest and submits the profile.
 * Text edits go through EditUserPopup into the same mUserRequest, and each successful profile
 * submit reloads userMe, which refills the views.
 */
package com.melterio.bbxwj.main.mine

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProvider
import com.melterio.bbxwj.R
import com.melterio.bbxwj.app.RZApplication
import com.melterio.bbxwj.entity.UserMe
import com.melterio.bbxwj.entity.UserRequest
import com.melterio.bbxwj.mode.vm.UserViewModel
import com.melterio.bbxwj.popup.EditUserPopup
import com.melterio.bbxwj.popup.ProgressPopup
import com.module.lemlin.base.BaseAbstractActivity
import com.module.lemlin.base.BaseApplication
import com.module.lemlin.base.loadCircleImage
import com.module.lemlin.mode.ViewModeActivity
import com.module.lemlin.rxhttp.Status
import com.module.lemlin.rxhttp.getCode
import com.module.lemlin.rxhttp.getMsg
import com.module.lemlin.view.LoadingDialog
import com.tbruyelle.rxpermissions3.RxPermissions
import com.zhihu.matisse.Matisse
import com.zhihu.matisse.MimeType
import com.zhihu.matisse.engine.impl.GlideEngine

class EditInfoActivity : ViewModeActivity<UserViewModel>() {

    companion object {
        fun open(activity: Activity) {
            activity.startActivity(Intent(activity, EditInfoActivity::class.java))
        }
    }

    private val mEditUserPopup: EditUserPopup by lazy {
        // Type 0 writes the nickname and type 1 the introduction; any other type changes nothing,
        // yet the request is still submitted.
        EditUserPopup(this) { content, type ->
            if (type == 0) mUserRequest.nickname = content
            else if (type == 1) mUserRequest.introduction = content
            viewModel.userProfile(mUserRequest)
        }
    }
    val mProgressPopup: ProgressPopup by lazy {
        // The first callback does nothing; the second dismisses the popup and clears
        // viewModel.dispose.
        ProgressPopup(this, {}, {
            mProgressPopup.dismiss()
            viewModel.dispose.clear()
        })
    }
    /**
     * One request object serves every edit, so fields set by earlier edits are sent again with
     * each later submit.
     */
    val mUserRequest = UserRequest()

    /**
     * The factory is built on BaseApplication.INSTANCE, so the model gets the application context
     * and is kept for this activity across configuration changes.
     */
    override fun viewModel(): UserViewModel =
        ViewModelProvider(
            this,
            ViewModelProvider.AndroidViewModelFactory(BaseApplication.INSTANCE)
        ).get(UserViewModel::class.java)

    override fun stateBar(): BaseAbstractActivity.StatusBar {
        return BaseAbstractActivity.StatusBar(true, view = findViewById<FrameLayout>(R.id.flUserInfoBar))
    }

    override fun getLayoutResId(): Int {
        return R.layout.activity_info_editing
    }

    override fun initView() {
        findViewById<ImageView>(R.id.ivUserInfoBack).setOnClickListener {
            finish()
        }
        // Cached info fills the screen at once, before the network reply; a null cache leaves the
        // views as laid out.
        RZApplication.userInfoMe()?.let { fillData(it) }
        findViewById<ImageView>(R.id.ivUserMeAvatar).setOnClickListener {
            RxPermissions(this)
                .request(
                    Manifest.permission.WRITE_EXTERNAL_STORAGE,
                    Manifest.permission.READ_EXTERNAL_STORAGE
                )
                .subscribe {
                    // The picker allows one image, and its result comes back to onActivityResult
                    // under request code 100; a denied permission only shows a toast.
                    if (it) {
                        Matisse.from(this@EditInfoActivity)
                            .choose(MimeType.ofImage())
                            .countable(true)
                            .maxSelectable(1)
                            .imageEngine(GlideEngine())
                            .theme(R.style.Matisse_Zhihu1)
                            .forResult(100)
                    } else toast(message = "请到设置中开启相关权限")
                }
        }
        findViewById<FrameLayout>(R.id.flUserMeName).setOnClickListener {
            mEditUserPopup.setTitle("编辑昵称")
                .setText(findViewById<TextView>(R.id.tvUserMeName).text.toString())
                .setHint("请输入昵称")
                .setType(0)
                .showPopupWindow()
        }
        findViewById<FrameLayout>(R.id.flUserMeDesc).setOnClickListener {
            mEditUserPopup.setTitle("个人简介")
                .setText(findViewById<TextView>(R.id.tvUserMeDesc).text.toString())
                .setHint("请输入个人简介")
                .setType(1)
                .showPopupWindow()
        }
        findViewById<FrameLayout>(R.id.flUserMeIsAuthenticate).setOnClickListener {
            RZApplication.userInfoMe()
                ?.let {
                    // Status 1 or 2 (shown as in review or certified by fillData) stops here; a
                    // null certification or any other status opens UserAuthActivity, and a null
                    // cache does nothing.
                    if (it.certification?.status == 1 || it.certification?.status == 2) return@let
                    UserAuthActivity.open(this)
                }
        }
    }

    override fun initData() {
        viewModel.userMe()
    }

    override fun initViewMode() {
        viewModel.userMeLiveData.observe(this, Observer {
            // Only SUCCESS with non-null data refills the views; START and FAILURE are ignored
            // here.
            when (it.status) {
                Status.SUCCESS -> {
                    it.httpData?.data?.let { data -> fillData(data) }
                }
            }
        })
        viewModel.uploadLiveData.observe(this, Observer {
            when (it.status) {
                Status.START -> {
                    // The check keeps a repeated START from showing the popup twice, while the
                    // progress is reset each time.
                    if (!mProgressPopup.isShowing)
                        mProgressPopup.showPopupWindow()
                    mProgressPopup.resetProgress()
                }
                Status.FAILURE -> {
                    mProgressPopup.dismiss()
                    toast(it.throwable?.getCode(), it.throwable?.getMsg())
                }
            }
            when (it.status) {
                Status.SUCCESS -> {
                    mProgressPopup.dismiss()
                    // The uploaded URL joins any nickname or introduction already held in
                    // mUserRequest before the profile is submitted.
                    it.httpData?.data?.let { data ->
                        mUserRequest.avatar = data.url
                        viewModel.userProfile(mUserRequest)
                    }
                }
            }
        })
        viewModel.userProfileLiveData.observe(this, Observer {
            // The helper handles the loading dialog and the failure toast. On success the edit
            // popup closes and userMe is fetched again, so the userMeLiveData observer redraws the
            // screen.
            when (responseStatus2LiveData(it.status, it.throwable)) {
                Status.SUCCESS -> {
                    mEditUserPopup.dismiss()
                    viewModel.userMe()
                    toast(message = it.httpData?.msg)
                }
            }
        })
        viewModel.progressLiveData.observe(this, Observer {
            // Upload progress values go straight to the progress popup.
            mProgressPopup.setProgress(it)
        })
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // The request code must match the one passed to forResult. An empty path list is turned
        // into null by takeIf, so the block only runs when a path exists. The image is shown
        // locally before the upload starts.
        if (requestCode == 100 && resultCode == Activity.RESULT_OK) {
            (Matisse.obtainPathResult(data).toMutableList().takeIf { it.size != 0 })
                ?.let {
                    findViewById<ImageView>(R.id.ivUserMeAvatar).loadCircleImage(it[0])
                    viewModel.commonUpload(it[0])
                }
        }
    }

    private fun fillData(userMe: UserMe) {
        findViewById<ImageView>(R.id.ivUserMeAvatar).loadCircleImage(userMe.avatar)
        findViewById<TextView>(R.id.tvUserMeName).text = userMe.nickname
        findViewById<TextView>(R.id.tvUserMePhone).text = userMe.mobile
        // An empty or null introduction only sets the hint.
        if (userMe.introduction.isNullOrEmpty())
            findViewById<TextView>(R.id.tvUserMeDesc).hint = "个人简介"
        else
            findViewById<TextView>(R.id.tvUserMeDesc).text = userMe.introduction
        findViewById<TextView>(R.id.tvUserMeOrganizeName).text = userMe.merchant_name
        findViewById<TextView>(R.id.tvUserMeIsAuthenticate).text =
            if (userMe.is_certified_merchant == 1) "已认证" else "未认证"
        // Status 2 maps to certified, 1 to in review, and null or any other value to not
        // certified.
        findViewById<TextView>(R.id.tvUserMeOrganizeAuth).text = when (userMe.certification?.status) {
            2 -> "已认证"
            1 -> "审核中"
            else -> "未认证"
        }
    }

    // Shows or hides the loading dialog for the given status and passes the status on
    private fun responseStatus2LiveData(status: Status, throwable: Throwable?): Status {
        when (status) {
            Status.START -> LoadingDialog.show(this, R.layout.dialog_load_style_1)
            Status.FAILURE -> {
                LoadingDialog.dismiss()
                toast(throwable?.getCode(), throwable?.getMsg())
            }
            else -> LoadingDialog.dismiss()
        }
        // The status comes back unchanged so the caller can branch on it in its own when.
        return status
    }
}
