/*
 * Shows a titled page in one WebView, filled either with protocol HTML fetched by name through
 * CommonViewModel or with a web page loaded straight from a URL. The two companion launchers both
 * pass the title, and each adds exactly one of the name or URL extras. initView wires the back
 * button, sets the title and configures the WebView that the later loads draw into. initData reads
 * whichever extra is present. A name starts commonText, whose answer arrives on
 * commonProtocolLiveData, which initViewMode observes, while a URL goes straight into the WebView.
 */
package com.melterio.bbxwj.main.host.side

import android.app.Activity
import android.content.Intent
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView

import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProvider

import com.melterio.bbxwj.R
import com.melterio.bbxwj.entity.CommonProtocolResponse
import com.melterio.bbxwj.mode.vm.CommonViewModel
import com.module.lemlin.base.BaseAbstractActivity
import com.module.lemlin.base.BaseApplication
import com.module.lemlin.mode.ViewModeActivity
import com.module.lemlin.rxhttp.HttpServiceResponse
import com.module.lemlin.rxhttp.Status
import com.module.lemlin.rxhttp.getCode
import com.module.lemlin.rxhttp.getMsg

/**
 * The type argument ties this screen to CommonViewModel, whose instance is built in viewModel().
 */
class MainRichTextActivity : ViewModeActivity<CommonViewModel>() {

    companion object {
        /**
         * 标题
         */
        private const val EXTRA_KEY_TITLE = "EXTRA_KEY_TITLE"

        /**
         * 协议名称
         */
        private const val EXTRA_KEY_NAME = "EXTRA_KEY_NAME"

        /**
         * 协议链接
         */
        private const val EXTRA_KEY_URL = "EXTRA_KEY_URL"

        /**
         * 打开带参数的富文本
         */
        fun open(activity: Activity, title: String?, name: String?) {
            // Only title and name are set, so initData takes the view model path and its URL
            // branch finds nothing.
            val intent = Intent(activity, MainRichTextActivity::class.java)
            intent.putExtra(EXTRA_KEY_TITLE, title)
            intent.putExtra(EXTRA_KEY_NAME, name)
            activity.startActivity(intent)
        }

        /**
         * 打开带参数的URL
         */
        fun openUrl(activity: Activity, title: String?, url: String?) {
            // A URL is set instead of a name, so no protocol request is made and initData loads
            // the page directly.
            val intent = Intent(activity, MainRichTextActivity::class.java)
            intent.putExtra(EXTRA_KEY_TITLE, title)
            intent.putExtra(EXTRA_KEY_URL, url)
            activity.startActivity(intent)
        }
    }

    /**
     * 获取到ViewModel
     */
    override fun viewModel(): CommonViewModel {
        // Uses an AndroidViewModelFactory built from the application instance, and
        // ViewModelProvider keeps one CommonViewModel per activity across configuration changes.
        return ViewModelProvider(
            this,
            ViewModelProvider.AndroidViewModelFactory(BaseApplication.INSTANCE)
        ).get(CommonViewModel::class.java)
    }

    /**
     * 修改标题栏样式
     */
    override fun stateBar(): StatusBar {
        return StatusBar(
            isLightMode = true,
            view = findViewById<FrameLayout>(R.id.flRichTextBar)
        )
    }

    /**
     * 初始化View，页面只初始化一次
     */
    override fun initView() {
        // 标题栏点击返回
        findViewById<ImageView>(R.id.ivRichTextBack).setOnClickListener {
            finish()
        }

        // 传递过来的Extra
        intent?.let {
            // 标题
            it.getStringExtra(EXTRA_KEY_TITLE)?.let { title ->
                findViewById<TextView>(R.id.tvRichTextTitle).text = title
            }
        }

        // 获取到WebView
        val webView: WebView = findViewById<WebView>(R.id.wvRichTextWeb)
        // A plain WebViewClient keeps link navigation inside this WebView instead of handing URLs
        // to an external browser.
        webView.webViewClient = WebViewClient()
        // 配置
        val settings = webView.settings

        // 用于设置webview放大，如果为false，那么按钮则不可用
        settings.setSupportZoom(false)
        // 使用宽视口
        settings.useWideViewPort = true
        // 缩放至屏幕的大小
        settings.loadWithOverviewMode = true
        // 默认文本编码
        settings.defaultTextEncodingName = "utf-8"
        // 加载图片
        settings.loadsImagesAutomatically = true
        // 允许访问文件
        settings.allowFileAccess = true
        // 允许JavaScript脚本
        settings.javaScriptEnabled = true
        // 允许JavaScript自动打开窗口
        settings.javaScriptCanOpenWindowsAutomatically = true
        // 支持内容重新布局
        settings.layoutAlgorithm = WebSettings.LayoutAlgorithm.SINGLE_COLUMN
        // 修改缓存模式
        settings.cacheMode = WebSettings.LOAD_CACHE_ELSE_NETWORK

    }

    /**
     * 初始化数据，页面只初始化一次
     */
    override fun initData() {

        // The name and URL extras are checked independently, and a missing extra is simply
        // skipped. An intent with neither leaves the WebView blank, while one carrying both would
        // request the protocol and also load the URL, and whichever result arrives last would
        // replace the other.
        intent?.let {
            // 协议名称
            it.getStringExtra(EXTRA_KEY_NAME)?.let { name ->
                // 开始加载
                getViewModel().commonText(name)
            }
        }

        intent?.let {
            // 链接
            it.getStringExtra(EXTRA_KEY_URL)?.let { url ->
                findViewById<WebView>(R.id.wvRichTextWeb).loadUrl(url)
            }
        }

    }

    /**
     * 初始化 ViewModel 相关监听
     */
    override fun initViewMode() {

        // The observer is bound to this activity's lifecycle, so updates stop once the activity is
        // destroyed.
        getViewModel().commonProtocolLiveData.observe(this, Observer<HttpServiceResponse<CommonProtocolResponse>> {

            if (it.status == Status.FAILURE) {
                // Both the code and the message come from the throwable and may be null when the
                // failure carries none.
                toast(it.throwable?.getCode(), it.throwable?.getMsg())
            }

            // Any status other than success stops here, including a failure that has just been
            // toasted, so only successful responses touch the WebView.
            if (it.status != Status.SUCCESS) {
                return@Observer
            }

            // A response with no httpData or no data field is ignored. The HTML is loaded with no
            // base URL, so relative links in it resolve against about:blank.
            it.httpData?.let { data ->

                data.data?.let { html ->
                    findViewById<WebView>(R.id.wvRichTextWeb).loadDataWithBaseURL(
                        null,
                        html,
                        "text/html",
                        "UTF-8",
                        null
                    )
                }

            }
        })
    }

    override fun getLayoutResId(): Int {
        // This layout must contain flRichTextBar, ivRichTextBack, tvRichTextTitle and
        // wvRichTextWeb, because the methods above look each of them up by ID.
        return R.layout.activity_main_rich_text
    }

}
