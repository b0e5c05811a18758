package com.melterio.bbxwj.main.host

import android.widget.FrameLayout
import com.blankj.utilcode.util.BarUtils
import com.blankj.utilcode.util.FragmentUtils
import com.melterio.bbxwj.R
import com.melterio.bbxwj.main.video.base.VideoCityFragment
import com.module.lemlin.base.BaseAbstractFragment

class MainCityFragment : BaseAbstractFragment() {

    companion object {
        fun newInstance(): MainCityFragment = MainCityFragment()
    }

    override fun initView() {
        // Pushes the bar down by the status bar height so it isn't drawn under the status bar.
        requireView().findViewById<FrameLayout>(R.id.flMainCityBar).let {
            BarUtils.addMarginTopEqualStatusBarHeight(it)
        }

        // FragmentUtils.add first removes an added fragment of the same tag, so a rebuilt view
        // still holds one VideoCityFragment in the body.
        FragmentUtils.add(childFragmentManager, VideoCityFragment.newInstance("福州市"), R.id.flMainCityBody)
    }

    override fun getLayoutResId(): Int = R.layout.fragment_main_city
}
