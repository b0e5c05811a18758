/*
 * Shows one bulletin or system message as HTML in a WebView. The two companion launchers write a
 * title, a type code and an id into the Intent, and the private getters read them back with "" or
 * 0 when they are missing. initData uses the type and id to choose which view-model request to
 * send. initViewMode watches both LiveData results, shows a toast on failure and, on success,
 * loads the returned content into the WebView that initView set up. The observers find that
 * WebView again by id, so the view id must stay the same in both places.
 */
package com.melterio.bbxwj.main.notice

import android.app.Activity
import android.content.Intent
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView

import androidx.lifecycle.ViewModelProvider

import com.melterio.bbxwj.R
import com.melterio.bbxwj.mode.vm.MessageViewModel
import com.module.lemlin.base.BaseApplication
import com.module.lemlin.mode.ViewModeActivity
import com.module.lemlin.rxhttp.Status
import com.module.lemlin.rxhttp.getCode
import com.module.lemlin.rxhttp.getMsg

class MessageDetailsActivity : ViewModeActivity<MessageViewModel>() {

    companion object {

        /**
         * These keys link the launchers to the getters below, so each key must be the same in both
         * places or the getter falls back to its default.
         */
        private const val EXTRA_KEY_TITLE = "EXTRA_KEY_TITLE"
        private const val EXTRA_KEY_TYPE = "EXTRA_KEY_TYPE"
        private const val EXTRA_KEY_ID = "EXTRA_KEY_ID"

        /**
         * Neither type code is 0, and 0 is what the getters return for a missing extra, so a
         * launch without a type matches no branch in initData.
         */
        private const val TYPE_BULLETIN = 0x01
        private const val TYPE_SYSTEM = 0x02


        /**
         * For example, openBulletin(a, 12) stores type 0x01 and id 12, so initData ends up calling
         * messageAnnouncementsDetails(12).
         */
        @JvmStatic
        fun openBulletin(activity: Activity, id: Int) {
            val intent = Intent(activity, MessageDetailsActivity::class.java)
            intent.putExtra(EXTRA_KEY_TITLE, "官方公告")
            intent.putExtra(EXTRA_KEY_TYPE, TYPE_BULLETIN)
            intent.putExtra(EXTRA_KEY_ID, id)
            activity.startActivity(intent)
        }

        @JvmStatic
        fun openSystem(activity: Activity, id: Int) {
            val intent = Intent(activity, MessageDetailsActivity::class.java)
            intent.putExtra(EXTRA_KEY_TITLE, "系统消息")
            intent.putExtra(EXTRA_KEY_TYPE, TYPE_SYSTEM)
            intent.putExtra(EXTRA_KEY_ID, id)
            activity.startActivity(intent)
        }

    }

    /**
     * Each read goes back to the current Intent; a null Intent or a missing extra gives "" here
     * and 0 for type and id.
     */
    private val mTitle: String
        get() {
            intent?.let {
                return it.getStringExtra(EXTRA_KEY_TITLE) ?: ""
            }
            return ""
        }

    private val mType: Int
        get() {
            intent?.let {
                return it.getIntExtra(EXTRA_KEY_TYPE, 0x00)
            }
            return 0x00
        }

    private val mId: Int
        get() {
            intent?.let {
                return it.getIntExtra(EXTRA_KEY_ID, 0x00)
            }
            return 0x00
        }

    override fun viewModel(): MessageViewModel {
        // The factory is built over the application instance, so the view model is created with
        // the application context.
        return ViewModelProvider(this, ViewModelProvider.AndroidViewModelFactory(BaseApplication.INSTANCE))[MessageViewModel::class.java]
    }

    override fun getLayoutResId(): Int {
        return R.layout.activity_message_details
    }

    override fun stateBar(): StatusBar {
        return StatusBar(true, view = findViewById<FrameLayout>(R.id.flMessageDetailsBar))
    }


    override fun initView() {
        findViewById<ImageView>(R.id.ivMessageDetailsBack).setOnClickListener {
            finish()
        }
        findViewById<TextView>(R.id.tvMessageDetailsTitle).text = mTitle
        // The settings allow JavaScript, scaling to the screen width and a single-column layout,
        // and the cache is read before the network.
        findViewById<WebView>(R.id.wvMessageDetailsWeb).apply {
            webViewClient = WebViewClient()
            settings.apply {
                //是否支持页面缩放
                setSupportZoom(false)
                //使用宽视口，支持viewport标签
                useWideViewPort = true
                //页面自适应手机屏幕
                loadWithOverviewMode = true
                defaultTextEncodingName = "utf-8"
                //加载图片
                loadsImagesAutomatically = true
                // 支持文件读取
                allowFileAccess = true
                // 支持通过JS打开新的窗口
                javaScriptCanOpenWindowsAutomatically = true
                // 支持JS
                javaScriptEnabled = true
                // 设置布局，单个列的布局算法
                layoutAlgorithm = WebSettings.LayoutAlgorithm.SINGLE_COLUMN
                // 设置缓存模式
                cacheMode = WebSettings.LOAD_CACHE_ELSE_NETWORK
            }
        }
    }

    override fun initData() {
        // An id of 0 counts as no message. If neither branch applies, no request is sent, no
        // observer fires, and the WebView stays empty.
        if (mType == TYPE_BULLETIN && mId != 0) {
            // messageAnnouncementsDetails
            viewModel.messageAnnouncementsDetails(mId)
        } else if (mType == TYPE_SYSTEM && mId != 0) {
            // messageSystemDetails
            viewModel.messageSystemDetails(mId)
        }
    }

    override fun initViewMode() {
        viewModel.messageAnnouncementsDetailsLiveData.observe(this, {
            // A FAILURE result shows a toast and then reaches the next check, which returns
            // because the status is not SUCCESS; any other status returns without a toast.
            if (it.status == Status.FAILURE) {
                toast(it.throwable?.getCode(), it.throwable?.getMsg())
            }
            if (it.status != Status.SUCCESS) {
                return@observe
            }
            // A response with no data leaves the WebView as it was; the charset is given in the
            // encoding argument, so '#' and '%' stay text.
            it.httpData?.data?.let { detail ->
                findViewById<WebView>(R.id.wvMessageDetailsWeb)
                    .loadDataWithBaseURL(null, detail.content, "text/html", "UTF-8", null)
            }
        })
        // This follows the same path as the bulletin observer, so both results load into the same
        // WebView.
        viewModel.messageSystemDetailsLiveData.observe(this, {
            if (it.status == Status.FAILURE) {
                toast(it.throwable?.getCode(), it.throwable?.getMsg())
            }
            if (it.status != Status.SUCCESS) {
                return@observe
            }
            it.httpData?.data?.let { detail ->
                findViewById<WebView>(R.id.wvMessageDetailsWeb)
                    .loadDataWithBaseURL(null, detail.content, "text/html", "UTF-8", null)
            }
        })
    }

}
