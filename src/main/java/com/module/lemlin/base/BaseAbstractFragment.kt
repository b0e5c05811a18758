/*
 * Provides a base fragment that inflates the subclass layout, subscribes to the default EventBus
 * from its first view creation until onDestroy, and makes its root view consume touches. The setup
 * hooks run every time a view is created. Data loading is split across resumes: initData runs on
 * the first resume of the instance and onRefreshLoad on each later one. Helper methods build
 * empty-state and footer views and show toasts.
 */
package com.module.lemlin.base

import android.graphics.Color
import android.graphics.Typeface
import android.os.Build
import android.os.Bundle
import android.view.Gravity
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.TextView
import androidx.annotation.ColorRes
import androidx.fragment.app.Fragment
import com.blankj.utilcode.util.BarUtils
import com.blankj.utilcode.util.ColorUtils
import com.blankj.utilcode.util.ConvertUtils
import com.blankj.utilcode.util.ToastUtils
import com.module.lemlin.R
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

/**
 * 基类Fragment抽象
 */
abstract class BaseAbstractFragment : Fragment(), View.OnTouchListener {

    private var rootView: View? = null
    private var isFirstLoad = false

    open fun stateBar(): StatusBar {
        return StatusBar()
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return rootView ?: inflater.inflate(getLayoutResId(), container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // 注册事件
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this)
        }
        // 消费触摸事件
        view.setOnTouchListener(this)
        // doBeforeInit and initView run on every view creation, unlike initData, which is tied to
        // onResume.
        doBeforeInit()
        initView()
    }

    /**
     * Returning true consumes every touch that reaches the root view, so those touches are not
     * handed back to the parent.
     */
    override fun onTouch(v: View?, event: MotionEvent?): Boolean {
        return true
    }

    open fun doBeforeInit() {}

    /**
     * 初始化布局
     */
    abstract fun getLayoutResId(): Int

    open fun initView() {}

    open fun initData() {}

    open fun onRefreshLoad() {}

    override fun onResume() {
        super.onResume()
        // isFirstLoad is a plain field, not saved state. The first resume of a new instance calls
        // initData and sets it, and every later resume calls onRefreshLoad instead.
        if (!isFirstLoad) {
            initData()
            isFirstLoad = true
        } else {
            onRefreshLoad()
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    open fun onEventMainThread(any: Any) {}

    override fun onDestroy() {
        super.onDestroy()
        EventBus.getDefault().unregister(this)
    }

    data class StatusBar(
        //状态栏是否为浅色模式
        var isLightMode: Boolean = true,
        //顶部状态栏颜色
        var color: Int = android.R.color.transparent,
        //底部导航栏颜色
        @ColorRes var bottomColor: Int = android.R.color.white,
        var view: View? = null
    )

    private fun initStatusBar() {
        BarUtils.setStatusBarLightMode(requireActivity(), stateBar().isLightMode)
        BarUtils.setStatusBarColor(requireActivity(), ColorUtils.getColor(stateBar().color))
        stateBar().view?.let { BarUtils.addMarginTopEqualStatusBarHeight(it) }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            BarUtils.setNavBarColor(requireActivity().window, ColorUtils.getColor(stateBar().bottomColor))
        }
    }

    /**
     * 空数据Empty
     */
    fun createViewEmptyNull(hint: String): View {
        // The view is inflated with no parent, so the root layout params from the XML are dropped
        // and the caller must attach it.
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
        // requireContext() throws when the fragment is not attached. The footer is 30dp tall, with
        // 13sp bold gray text.
        val tvFooter = TextView(requireContext())
        tvFooter.layoutParams = FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ConvertUtils.dp2px(30f))
        tvFooter.gravity = Gravity.CENTER
        tvFooter.textSize = 13F
        tvFooter.text = hint
        tvFooter.setTypeface(null, Typeface.BOLD)
        tvFooter.setTextColor(Color.parseColor("#CCCCCC"))
        return tvFooter
    }

    /**
     * 提示信息(状态码为401时不提示)
     */
    fun toast(code: Int? = 0, message: String?) {
        // A code of 401 shows nothing. Null, the default 0, or any other code shows the message.
        if (code == null || code != 401) {
            ToastUtils.showShort(message)
        }
    }
}
