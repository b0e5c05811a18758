/*
 * Shows interaction messages under three tabs in a swipeable pager, with one MessageMutualFragment
 * per page built from its position. statusTabs gives both the page count and the page titles, so
 * its order decides which position each tab passes to newInstance. setupWithViewPager copies those
 * titles onto the tabs. The selection listener then swaps a bold, coloured custom view onto the
 * tab being selected and removes it from the tab being left.
 */
package com.melterio.bbxwj.main.notice

import android.app.Activity
import android.content.Intent
import android.view.Gravity
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView

import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentStatePagerAdapter
import androidx.viewpager.widget.ViewPager

import com.blankj.utilcode.util.ColorUtils
import com.melterio.bbxwj.R
import com.google.android.material.tabs.TabLayout
import com.module.lemlin.base.BaseAbstractActivity

class MessageMutualActivity : BaseAbstractActivity() {

    companion object {

        /**
         * The list is public and mutable; the adapter reads its size and entries when it runs, so
         * changing it changes the pages.
         */
        @JvmField
        val statusTabs = mutableListOf("赞", "评论", "回复")

        @JvmStatic
        fun open(activity: Activity) {
            activity.startActivity(Intent(activity, MessageMutualActivity::class.java))
        }
    }

    override fun getLayoutResId(): Int {
        return R.layout.activity_message_mutual
    }

    override fun stateBar(): StatusBar {
        return StatusBar(true, R.color.colorWhite, view = findViewById<FrameLayout>(R.id.flMessageMutualBar))
    }

    override fun initView() {
        findViewById<ImageView>(R.id.ivMessageMutualBack).setOnClickListener {
            finish()
        }
        findViewById<TabLayout>(R.id.tabMessageMutualStatus).apply {
            addOnTabSelectedListener(object : TabLayout.OnTabSelectedListener {
                // A new TextView is made on each selection, and its text comes from the tab title
                // that setupWithViewPager set from getPageTitle.
                override fun onTabSelected(tab: TabLayout.Tab?) {
                    tab?.customView = TextView(context).apply {
                        setTextColor(ColorUtils.getColor(R.color.colorMain))
                        textSize = 16.0f
                        gravity = Gravity.CENTER
                        paint.isFakeBoldText = true
                        text = tab?.text
                    }
                }
                override fun onTabUnselected(tab: TabLayout.Tab?) {
                    // Setting customView to null puts the tab back to the TabLayout's default
                    // look.
                    tab?.customView = null
                }
                override fun onTabReselected(tab: TabLayout.Tab?) {

                }
            })
        }.setupWithViewPager(findViewById<ViewPager>(R.id.vpMessageMutualBody).apply {
            // With BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT, only the page on screen reaches RESUMED,
            // and the other pages stay at STARTED.
            adapter = object :
                FragmentStatePagerAdapter(
                    supportFragmentManager,
                    FragmentStatePagerAdapter.BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT
                ) {
                override fun getItem(position: Int): Fragment {
                    // For example, position 1 matches the second title in statusTabs, so the
                    // second tab's fragment gets 1.
                    return MessageMutualFragment.newInstance(position)
                }

                override fun getCount(): Int {
                    return statusTabs.size
                }

                override fun getPageTitle(position: Int): CharSequence {
                    return statusTabs[position]
                }

                // pages are kept instead of being destroyed
                override fun destroyItem(container: ViewGroup, position: Int, `object`: Any) {
                }
            }
        })
    }

}
