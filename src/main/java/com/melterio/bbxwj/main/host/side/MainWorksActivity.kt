/*
 * Lists the user's works in three tabs, one per review status, each backed by a MainWorksFragment
 * inside a NoScrollViewPager. The companion's statusTabs supplies both the tab titles and the page
 * count, so the titles and fragment indexes stay in step. A tab listener swaps a bold,
 * main-colored TextView onto the selected tab and removes it from the one being left.
 * setupWithViewPager then builds the tabs from the adapter's titles.
 */
package com.melterio.bbxwj.main.host.side

import android.app.Activity
import android.content.Intent
import android.view.Gravity
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView

import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentStatePagerAdapter

import com.blankj.utilcode.util.ColorUtils
import com.melterio.bbxwj.R
import com.google.android.material.tabs.TabLayout
import com.module.lemlin.base.BaseAbstractActivity
import com.module.lemlin.custom.NoScrollViewPager

// 描述: 作品列表
class MainWorksActivity : BaseAbstractActivity() {

    /**
     * statusTabs is shared by every instance. Adding or removing an entry changes both getCount
     * and the status numbers handed to the fragments.
     */
    companion object {
        // 创作状态
        private val statusTabs = mutableListOf(
            "审核中",
            "已发布",
            "审核退回"
        )

        // 打开
        fun open(activity: Activity) {
            val intent = Intent(activity, MainWorksActivity::class.java)
            activity.startActivity(intent)
        }
    }

    /**
     * 修改标题栏样式
     */
    override fun stateBar(): StatusBar {
        return StatusBar(
            isLightMode = true, color = R.color.colorWhite,
            view = findViewById<FrameLayout>(R.id.flAttentionBar)
        )
    }

    /**
     * 初始化View，页面只初始化一次
     */
    override fun initView() {

        findViewById<ImageView>(R.id.ivAttentionBack).setOnClickListener {
            finish()
        }

        // Tab列表
        val tabLayout = findViewById<TabLayout>(R.id.tabWorksStatus)
        tabLayout.addOnTabSelectedListener(object : TabLayout.OnTabSelectedListener {
            override fun onTabSelected(tab: TabLayout.Tab?) {
                // 创建TextView
                val textView = TextView(tabLayout.context)
                textView.setTextColor(ColorUtils.getColor(R.color.colorMain))
                textView.textSize = 16F
                textView.gravity = Gravity.CENTER
                textView.paint.isFakeBoldText = true
                // The tab text comes from getPageTitle, so the custom view shows the same status
                // label.
                textView.text = tab?.text
                // 设置自定义View
                tab?.customView = textView
            }

            override fun onTabUnselected(tab: TabLayout.Tab?) {
                // Clearing the custom view returns the tab to its default look.
                tab?.customView = null
            }

            // Reselecting does nothing, so the styled view stays in place.
            override fun onTabReselected(tab: TabLayout.Tab?) {
            }
        })

        // Tab界面
        val viewPager = findViewById<NoScrollViewPager>(R.id.vpWorksBody).apply {
            setScrollAnim(false)
        }
        // 设置Adapter
        viewPager.adapter = object : FragmentStatePagerAdapter(
            supportFragmentManager, BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT
        ) {

            /**
             * 获取指定位置的Fragment
             */
            override fun getItem(position: Int): Fragment {
                // Page positions are zero-based but the fragment receives position + 1, so
                // position 0 gets 1 and position 2 gets 3. BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT
                // lets only the visible page reach the resumed state.
                return MainWorksFragment.newInstance(position + 1)
            }

            /**
             * 不用销毁Item
             */
            override fun destroyItem(container: ViewGroup, position: Int, `object`: Any) {

            }

            /**
             * 获取指定位置的title
             */
            override fun getPageTitle(position: Int): CharSequence? {
                // The position must stay within statusTabs, which getCount guarantees.
                return statusTabs[position]
            }

            /**
             * 获取数量
             */
            override fun getCount(): Int {
                // With three entries, the pager and TabLayout show three pages.
                return statusTabs.size
            }
        }

        // 关联ViewPager
        tabLayout.setupWithViewPager(viewPager)

    }

    override fun getLayoutResId(): Int {
        // This layout must contain flAttentionBar, ivAttentionBack, tabWorksStatus and
        // vpWorksBody.
        return R.layout.activity_main_works
    }
}
