/*
 * Shows a three-tab screen of attention lists: a TabLayout is bound to a ViewPager whose pages are
 * MainAttentionFragment instances, one per tab label. open is the entry point. initView wires the
 * back button, the tab listener and the pager adapter, and setupWithViewPager then builds the tabs
 * from the adapter's page titles.
 */
package com.melterio.bbxwj.main.host.side

import android.app.Activity
import android.content.Intent
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentStatePagerAdapter
import androidx.viewpager.widget.ViewPager
import com.melterio.bbxwj.R
import com.melterio.bbxwj.listener.TabSelectedListener
import com.google.android.material.tabs.TabLayout
import com.module.lemlin.base.BaseAbstractActivity

/**
 * 关注列表
 */

class MainAttentionActivity : BaseAbstractActivity() {
    companion object {
        /**
         * Its size sets the page count and its entries give the tab titles, so positions 0 to 2
         * map to these labels.
         */
        private val statusTabs = mutableListOf("关注", "粉丝", "互相关注")
        fun open(activity: Activity) {
            activity.startActivity(Intent(activity, MainAttentionActivity::class.java))
        }
    }

    override fun getLayoutResId(): Int = R.layout.activity_main_attention

    override fun stateBar(): StatusBar = StatusBar(true, color = R.color.colorWhite, view = findViewById<FrameLayout>(R.id.flAttentionBar))

    override fun initView() {
        findViewById<ImageView>(R.id.ivAttentionBack).setOnClickListener {
            finish()
        }

        findViewById<TabLayout>(R.id.tabAttentionStatus)
            .apply {
                addOnTabSelectedListener(TabSelectedListener(this.context, R.color.colorMain))
                this@MainAttentionActivity.findViewById<ViewPager>(R.id.vpAttentionBody).apply {
                    // With this behavior only the visible page's fragment is resumed; the others
                    // stay at most started.
                    adapter = object : FragmentStatePagerAdapter(supportFragmentManager, BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT) {
                        override fun getItem(position: Int): Fragment {
                            return MainAttentionFragment.newInstance(position)
                        }

                        override fun getCount(): Int {
                            return statusTabs.size
                        }

                        override fun getPageTitle(position: Int): CharSequence? {
                            return statusTabs[position]
                        }

                        // Pages are kept alive instead of being destroyed
                        override fun destroyItem(container: ViewGroup, position: Int, `object`: Any) {
                        }
                    }
                    // Called on the TabLayout with the ViewPager as argument, after the adapter is
                    // set, so the tabs are filled from getPageTitle at once.
                    setupWithViewPager(this)
                }
            }
    }
}
