/*
 * Shows an ad's image and title taken from intent extras and lets the user submit a number to sign
 * up for the ad linked to a video id. open() packs the three extras, and the getters read them
 * back from the intent. Typing enables the sign-up button, and tapping it passes the text and
 * video id to the view model. The observed sign-up LiveData drives a loading dialog, an error
 * toast, or a success popup whose confirm button closes the activity.
 */
package com.melterio.bbxwj.main.video

import android.app.Activity
import android.content.Intent
import android.text.Editable
import android.text.TextWatcher
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProvider
import com.melterio.bbxwj.R
import com.melterio.bbxwj.mode.vm.VideoViewModel
import com.module.lemlin.base.BaseAbstractActivity
import com.module.lemlin.base.BaseApplication
import com.module.lemlin.base.loadCropImage
import com.module.lemlin.mode.ViewModeActivity
import com.module.lemlin.rxhttp.Status
import com.module.lemlin.rxhttp.getCode
import com.module.lemlin.rxhttp.getMsg
import com.module.lemlin.view.DialogHintPopup
import com.module.lemlin.view.LoadingDialog

class VideoAdvertisingActivity:ViewModeActivity<VideoViewModel>() {
    companion object {
        /**
         * These keys are shared by open() and the getters below, so both sides must keep them the
         * same.
         */
        private const val EXTRA_KEY_VIDEO_ID = "EXTRA_KEY_VIDEO_ID"
        private const val EXTRA_KEY_AD_IMAGE = "EXTRA_KEY_AD_IMAGE"
        private const val EXTRA_KEY_AD_TITLE = "EXTRA_KEY_AD_TITLE"

        /** 打开视频广告页面 */
        fun open(activity: Activity, videoId: Int, adImage: String, adTitle: String) {
            val intent = Intent(activity, VideoAdvertisingActivity::class.java)
            intent.putExtra(EXTRA_KEY_VIDEO_ID, videoId)
            intent.putExtra(EXTRA_KEY_AD_IMAGE, adImage)
            intent.putExtra(EXTRA_KEY_AD_TITLE, adTitle)
            activity.startActivity(intent)
        }
    }

    /**
     * The factory needs the application instance; ViewModelProvider keeps the same VideoViewModel
     * across configuration changes of this activity.
     */
    override fun viewModel(): VideoViewModel = ViewModelProvider(this, ViewModelProvider.AndroidViewModelFactory(BaseApplication.INSTANCE)).get(VideoViewModel::class.java)

    override fun getLayoutResId(): Int = R.layout.activity_video_advertising
    override fun stateBar(): BaseAbstractActivity.StatusBar = BaseAbstractActivity.StatusBar(view = findViewById<FrameLayout>(R.id.flVideoAdvertisingBar))
    /**
     * The getters read the intent on every access; a missing id gives 0 and a missing string gives
     * "".
     */
    private val mVideoId get() = intent.getIntExtra(EXTRA_KEY_VIDEO_ID, 0)
    private val mAdImage get() = intent.getStringExtra(EXTRA_KEY_AD_IMAGE) ?: ""
    private val mAdTitle get() = intent.getStringExtra(EXTRA_KEY_AD_TITLE) ?: ""

    /**
     * 提示弹窗
     */
    private val hintPopup: DialogHintPopup by lazy {
        // Created on first use by the success branch; confirm closes the popup and then finishes
        // the activity, and cancel does nothing.
        DialogHintPopup(this,
            onConfirm = {
                hintPopup.dismiss()
                finish()
            },
            onCancel = {
            })
    }

    override fun initView() {
        findViewById<TextView>(R.id.tvVideoAdvertisingTitle).text = mAdTitle
        findViewById<ImageView>(R.id.ivVideoAdvertisingBack).setOnClickListener { finish() }
        // Sends the field's current text as a string; the button's state before the first edit
        // comes from the layout.
        findViewById<TextView>(R.id.tvVideoAdvertisingSignUp).setOnClickListener { viewModel.videoAdvertisingSignUp(findViewById<EditText>(R.id.etVideoAdvertisingNumber).text.toString(), mVideoId) }
        findViewById<EditText>(R.id.etVideoAdvertisingNumber).addTextChangedListener(object : TextWatcher{
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
            override fun afterTextChanged(s: Editable?) {
                // The button is enabled whenever the field holds at least one character.
                findViewById<TextView>(R.id.tvVideoAdvertisingSignUp).isEnabled = !(s.isNullOrEmpty())
            }
        })
        findViewById<ImageView>(R.id.ivVideoAdvertisingImage).loadCropImage(mAdImage)
    }

    override fun initViewMode() {
        // START shows the loading dialog, FAILURE dismisses it and shows the error's code and
        // message, and SUCCESS is handled in the block below.
        viewModel.videoAdvertisingSignUpLiveData.observe(this, Observer {
            when(it.status) {
                Status.START -> LoadingDialog.show(this, R.layout.dialog_load_style_1)
                Status.FAILURE -> {
                    LoadingDialog.dismiss()
                    toast(it.throwable?.getCode(), it.throwable?.getMsg())
                }
                else -> {}
            }
            it?.let {
                when(it.status) {
                    Status.SUCCESS -> {
                        LoadingDialog.dismiss()
                        // Uses the response message, or "报名成功" if there is none; cancel is hidden
                        // and back and outside taps are blocked, so only confirm closes the popup,
                        // which also ends the activity.
                        hintPopup.setTextTitle("提示").setTextMessage(it.httpData?.msg  ?: "报名成功").setTextConfirm("好的").isTextCancelGone(true).setBackPressEnable(false).setOutSideDismiss(false).showPopupWindow()
                    }
                    else -> {}
                }
            }
        })
    }
}
