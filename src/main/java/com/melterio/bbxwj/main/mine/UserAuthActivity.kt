/*
 * Lets a user submit real-name verification: a name, an ID number and photos of both sides of an
 * ID card. Tapping either card image asks for storage permissions, opens a single-image Matisse
 * picker with request code 100 (front) or 101 (back), and onActivityResult previews the chosen
 * file and passes its path to viewModel.commonUpload. The upload observer stores the returned url
 * in idCardFrontImage or idCardBackImage, chosen by mImageAction, which must be set before each
 * upload starts. The submit button is enabled only when both text fields and both urls are
 * non-empty, and its click sends all four values through viewModel.userCertificate, whose result
 * opens a hint popup.
 */
package com.melterio.bbxwj.main.mine

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.text.Editable
import android.text.TextWatcher
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView
import androidx.lifecycle.ViewModelProvider
import com.melterio.bbxwj.R
import com.melterio.bbxwj.mode.vm.UserViewModel
import com.melterio.bbxwj.popup.ProgressPopup
import com.module.lemlin.base.BaseApplication
import com.module.lemlin.base.loadRoundImage
import com.module.lemlin.mode.ViewModeActivity
import com.module.lemlin.rxhttp.Status
import com.module.lemlin.rxhttp.getCode
import com.module.lemlin.rxhttp.getMsg
import com.module.lemlin.view.DialogHintPopup
import com.module.lemlin.view.LoadingDialog
import com.tbruyelle.rxpermissions3.RxPermissions
import com.zhihu.matisse.Matisse
import com.zhihu.matisse.MimeType
import com.zhihu.matisse.engine.impl.GlideEngine

class UserAuthActivity : ViewModeActivity<UserViewModel>() {

    /**
     * Server urls of the uploaded front and back card photos, null until an upload of that side
     * succeeds; only body.url from the upload response is ever assigned here.
     */
    private var idCardFrontImage: String? = null
    private var idCardBackImage: String? = null
    /**
     * Shows upload progress; its second callback dismisses the popup and clears viewModel.dispose.
     * Lazy, so it is built on first use.
     */
    private val mProgressPopup: ProgressPopup by lazy {
        ProgressPopup(this, {}, {
            mProgressPopup.dismiss()
            viewModel.dispose.clear()
        })
    }

    /**
     * Shown after certification succeeds; confirming closes the popup and finishes the activity,
     * while cancel does nothing.
     */
    private val hintPopup: DialogHintPopup by lazy {
        DialogHintPopup(this,
            onConfirm = {
                hintPopup.dismiss()
                finish()
            },
            onCancel = {
            })

    }


    override fun getLayoutResId(): Int {
        return R.layout.activity_info_auth
    }

    /**
     * Uses AndroidViewModelFactory with the application instance from BaseApplication, keyed to
     * this activity as the owner.
     */
    override fun viewModel(): UserViewModel = ViewModelProvider(this, ViewModelProvider.AndroidViewModelFactory(BaseApplication.INSTANCE)).get(
        UserViewModel::class.java
    )

    override fun stateBar(): StatusBar {
        return StatusBar(true, view = findViewById<FrameLayout>(R.id.flAuthBar))
    }

    override fun initView() {
        findViewById<ImageView>(R.id.ivAuthBack).setOnClickListener {
            finish()
        }
        // Front card photo: the picker runs only if the requested storage permissions are granted,
        // otherwise a toast asks the user to enable them in settings. Request code 100 is matched
        // in onActivityResult.
        findViewById<ImageView>(R.id.ivAuthIdentity1).setOnClickListener {
            RxPermissions(this).request(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE)
                .subscribe {
                    if (!it) {
                        toast(message = "请到设置中开启相关权限")
                    } else {
                        Matisse.from(this)
                            .choose(MimeType.ofImage())//选择mime的类型
                            .countable(true)//true:选中后显示数字;false:选中后显示对号
                            .maxSelectable(1)//可选的最大数
                            .imageEngine(GlideEngine())//加载方式
                            .theme(R.style.Matisse_Zhihu1)
                            .forResult(100)
                    }
                }

        }
        // Back card photo; same flow as the front, but the picker result comes back as request
        // code 101.
        findViewById<ImageView>(R.id.ivAuthIdentity2).setOnClickListener {
            RxPermissions(this).request(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE)
                .subscribe {
                    if (!it) {
                        toast(message = "请到设置中开启相关权限")
                    } else {
                        Matisse.from(this)
                            .choose(MimeType.ofImage())//选择mime的类型
                            .countable(true)//true:选中后显示数字;false:选中后显示对号
                            .maxSelectable(1)//可选的最大数
                            .imageEngine(GlideEngine())//加载方式
                            .theme(R.style.Matisse_Zhihu1)
                            .forResult(101)
                    }
                }
        }

        findViewById<EditText>(R.id.tvAuthName).addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
            }

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
            }

            // Recomputes the submit state from the new name text plus the current ID text and both
            // urls. For example, with a name and ID typed but idCardBackImage still null, the
            // button stays disabled.
            override fun afterTextChanged(s: Editable?) {
                findViewById<TextView>(R.id.tvAuthSubmit).isEnabled =
                    !(s.isNullOrEmpty() || findViewById<EditText>(R.id.tvAuthIdCode).text.isNullOrEmpty()
                            || idCardFrontImage.isNullOrEmpty() || idCardBackImage.isNullOrEmpty())
            }
        })

        findViewById<EditText>(R.id.tvAuthIdCode).addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
            }

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
            }

            // Same rule as the name watcher, with this field's new text standing in for the ID
            // number.
            override fun afterTextChanged(s: Editable?) {
                findViewById<TextView>(R.id.tvAuthSubmit).isEnabled =
                    !(s.isNullOrEmpty() || findViewById<EditText>(R.id.tvAuthName).text.isNullOrEmpty()
                            || idCardFrontImage.isNullOrEmpty() || idCardBackImage.isNullOrEmpty())
            }
        })

        findViewById<TextView>(R.id.tvAuthSubmit).setOnClickListener {
            val name = findViewById<EditText>(R.id.tvAuthName).text.toString()
            val idCode = findViewById<EditText>(R.id.tvAuthIdCode).text.toString()
            // Returns without sending if either url is still null; the enabled-state rule normally
            // keeps the button from being tapped in that case.
            val frontImage = idCardFrontImage ?: return@setOnClickListener
            val backImage = idCardBackImage ?: return@setOnClickListener
            viewModel.userCertificate(name = name, identityNumber = idCode, idCardFrontImage = frontImage, idCardBackImage = backImage)
        }


    }

    /**
     * Which card side the current upload belongs to: 100 for front, 101 for back, matching the
     * picker request codes. Read by the upload observer to route the result.
     */
    private var mImageAction = 100
    override fun initViewMode() {
        // Only a SUCCESS status reaches the popup; START and FAILURE are handled inside
        // responseStatus2LiveData. The server message is shown if present, otherwise a default
        // text.
        viewModel.userCertificateLiveData.observe(this, { base ->
            if (responseStatus2LiveData(base.status, base.throwable) != Status.SUCCESS) {
                return@observe
            }
            hintPopup.setTextTitle("提示")
                .setTextMessage(base.httpData?.msg ?: "上传成功，请等待平台审核")
                .setTextConfirm("好的")
                .isTextCancelGone(true)
                .setBackPressEnable(false)
                .setOutSideDismiss(false)
                .showPopupWindow()


        })
        // On START the progress popup is shown if hidden and reset to zero; on FAILURE it is
        // dismissed, the error is toasted, and the image view for the side in mImageAction is set
        // back to a fixed drawable so the failed photo does not stay on screen.
        viewModel.uploadLiveData.observe(this, {
            if (it.status == Status.START) {
                if (!mProgressPopup.isShowing) mProgressPopup.showPopupWindow()
                mProgressPopup.resetProgress()
            } else if (it.status == Status.FAILURE) {
                mProgressPopup.dismiss()
                toast(it.throwable?.getCode(), it.throwable?.getMsg())
                if (mImageAction == 100) {
                    findViewById<ImageView>(R.id.ivAuthIdentity1).setImageResource(R.mipmap.ic_18011)
                } else if (mImageAction == 101) {
                    findViewById<ImageView>(R.id.ivAuthIdentity2).setImageResource(R.mipmap.ic_18012)
                }
            }
            // START and FAILURE also fall through to here and stop; only SUCCESS continues.
            if (it.status != Status.SUCCESS) return@observe
            mProgressPopup.dismiss()
            // A SUCCESS without data leaves both urls and the button state unchanged.
            it.httpData?.data?.let { body ->
                if (mImageAction == 100) {
                    idCardFrontImage = body.url
                } else if (mImageAction == 101) {
                    idCardBackImage = body.url
                }
                // Same rule as the text watchers, rerun because a new url may complete the set of
                // four values.
                findViewById<TextView>(R.id.tvAuthSubmit).isEnabled =
                    !(findViewById<EditText>(R.id.tvAuthIdCode).text.isNullOrEmpty()
                            || findViewById<EditText>(R.id.tvAuthName).text.isNullOrEmpty()
                            || idCardFrontImage.isNullOrEmpty() || idCardBackImage.isNullOrEmpty())

            }
        })
        // Each progress value from the view model is pushed into the popup while the upload runs.
        viewModel.progressLiveData.observe(this, {
            mProgressPopup.setProgress(it)
        })

    }

    /**
     * Both branches follow the same steps and differ only in the target image view and the
     * mImageAction value; any result code other than RESULT_OK does nothing beyond the super call.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (requestCode == 100 && resultCode == Activity.RESULT_OK) {
            val paths =
                Matisse.obtainPathResult(data).toMutableList()
            // An empty selection returns before mImageAction changes or any upload starts.
            if (paths.size == 0) return
            findViewById<ImageView>(R.id.ivAuthIdentity1).loadRoundImage(paths[0], 30)
            // Set before commonUpload so that the upload observer assigns the returned url to the
            // right side.
            mImageAction = 100
            viewModel.commonUpload(paths[0])
        } else if (requestCode == 101 && resultCode == Activity.RESULT_OK) {
            val paths =
                Matisse.obtainPathResult(data).toMutableList()
            if (paths.size == 0) return
            findViewById<ImageView>(R.id.ivAuthIdentity2).loadRoundImage(paths[0], 30)
            mImageAction = 101
            viewModel.commonUpload(paths[0])

        }
    }

    /**
     * Maps a request status onto the shared LoadingDialog: shown on START, dismissed with an error
     * toast on FAILURE, and dismissed for any other status. Returns the status unchanged so
     * callers can test for SUCCESS.
     */
    private fun responseStatus2LiveData(status: Status, throwable: Throwable? = null): Status {
        when (status) {
            Status.START -> {
                LoadingDialog.show(this, R.layout.dialog_load_style_1)
            }
            Status.FAILURE -> {
                LoadingDialog.dismiss()
                toast(throwable?.getCode(), throwable?.getMsg())
            }
            else -> {
                LoadingDialog.dismiss()
            }
        }
        return status
    }

    companion object {
        /**
         * Starts this screen from any activity; no extras are passed.
         */
        fun open(activity: Activity) {
            activity.startActivity(Intent(activity, UserAuthActivity::class.java))
        }
    }
}
