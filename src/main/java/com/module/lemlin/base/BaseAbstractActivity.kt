/*
 * Provides a base activity that inflates the subclass layout, subscribes to the default EventBus
 * for its whole lifetime, styles the status and navigation bars, and then runs the subclass hooks
 * in a fixed order. Subclasses supply the layout id and may override the bar settings, the setup
 * hooks and the event handler. Helper methods build empty-state and footer views and show toasts.
 */
package com.module.lemlin.base

import android.graphics.Color
import android.graphics.Typeface
import android.os.Build
import android.os.Bundle
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.TextView
import androidx.annotation.ColorRes
import androidx.appcompat.app.AppCompatActivity
import com.blankj.utilcode.util.BarUtils
import com.blankj.utilcode.util.ColorUtils
import com.blankj.utilcode.util.ConvertUtils
import com.blankj.utilcode.util.KeyboardUtils
import com.blankj.utilcode.util.ToastUtils
import com.module.lemlin.R
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

/**
 * 基类Activity抽象
 */
abstract class BaseAbstractActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(getLayoutResId())
        // Registration comes after setContentView and before the init hooks, and is undone in
        // onDestroy.
        EventBus.getDefault().register(this)
        init()
    }

    override fun onStop() {
        super.onStop()
        // Hides the soft keyboard once the activity stops, so it does not stay visible afterwards.
        if (KeyboardUtils.isSoftInputVisible(this)) {
            KeyboardUtils.hideSoftInput(this)
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        EventBus.getDefault().unregister(this)
    }

    /**
     * Bar styling runs first, then doBeforeInit, initView and initData, so views are set up before
     * any data loading starts.
     */
    private fun init() {
        initStatusBar()
        doBeforeInit()
        initView()
        initData()
    }

    open fun stateBar(): StatusBar {
        return StatusBar()
    }

    open fun doBeforeInit() {}

    abstract fun getLayoutResId(): Int

    open fun initView() {}

    open fun initData() {}

    @Subscribe(threadMode = ThreadMode.MAIN)
    open fun onEventMainThread(any: Any) {}

    /**
     * Both color and bottomColor go through ColorUtils.getColor, so each holds a color resource
     * id, not an ARGB value. If view is set, it gets a top margin equal to the status bar height.
     */
    data class StatusBar(
        //状态栏是否为浅色模式
        var isLightMode: Boolean = true,
        //顶部状态栏颜色
        var color: Int = android.R.color.transparent,
        //底部导航栏颜色
        @ColorRes var bottomColor: Int = android.R.color.white,
        var view: View? = null
    )

    /**
     * 空数据Empty
     */
    fun createViewEmptyNull(hint: String): View {
        val view = layoutInflater.inflate(R.layout.view_empty_null, null)
        val tvEmptyNullHint = view.findViewById<TextView>(R.id.tvEmptyNullHint)
        tvEmptyNullHint.text = hint
        return view
    }

    /**
     * 加载数据Empty
     */
    fun createViewEmptyLoad(): View {
        return layoutInflater.inflate(R.layout.view_empty_load, null)
    }

    /**
     * Footer底部
     */
    fun createViewFooter(hint: String = "没有更多数据"): View {
        val tvFooter = TextView(this)
        tvFooter.layoutParams = FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ConvertUtils.dp2px(30f))
        tvFooter.gravity = Gravity.CENTER
        tvFooter.textSize = 13F
        tvFooter.text = hint
        tvFooter.setTypeface(null, Typeface.BOLD)
        tvFooter.setTextColor(Color.parseColor("#CCCCCC"))
        return tvFooter
    }

    private fun initStatusBar() {
        // stateBar() is called once per field here, so an override that builds a new StatusBar on
        // each call must return the same values every time.
        BarUtils.setStatusBarLightMode(this, stateBar().isLightMode)
        BarUtils.setStatusBarColor(this, ColorUtils.getColor(stateBar().color))
        stateBar().view?.let { BarUtils.addMarginTopEqualStatusBarHeight(it) }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            BarUtils.setNavBarColor(window, ColorUtils.getColor(stateBar().bottomColor))
        }
    }

    /**
     * Any code other than exactly 401 shows the message, including null and the default 0. Code
     * 401 shows nothing.
     */
    fun toast(code: Int? = 0, message: String?) {
        if (code == null || code != 401) {
            ToastUtils.showShort(message)
        }
    }
}
