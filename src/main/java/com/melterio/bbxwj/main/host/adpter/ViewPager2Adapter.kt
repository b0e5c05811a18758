/*
 * Backs a ViewPager2 with one VideoHomeFragment per video category, each created from that
 * category's id. Item ids come from each category's hashCode, and containsItem checks the same
 * derived ids so FragmentStateAdapter can tell which saved fragments still match a list entry.
 */
package com.melterio.bbxwj.main.host.adpter

import androidx.fragment.app.Fragment
import androidx.viewpager2.adapter.FragmentStateAdapter
import com.melterio.bbxwj.entity.VideoCateList
import com.melterio.bbxwj.main.video.base.VideoHomeFragment

/**
 * 创建ViewPager2 适配器
 */

class ViewPager2Adapter(fragment: Fragment) : FragmentStateAdapter(fragment) {
    private val mVideoCateLists: MutableList<VideoCateList> = mutableListOf()
    /**
     * Recomputed on every access from the current list, so it never lags behind adds or removes.
     */
    private val mVideoCateHashCodes: List<Long> get() = mVideoCateLists.map { it.hashCode().toLong() } // Hash值

    override fun getItemCount()= mVideoCateLists.size

    override fun createFragment(position: Int): Fragment = VideoHomeFragment.newInstance(mVideoCateLists[position].id)

    override fun getItemId(position: Int): Long = mVideoCateLists[position].hashCode().toLong()

    override fun containsItem(itemId: Long): Boolean = mVideoCateHashCodes.contains(itemId)

    fun add(videoCateList: VideoCateList) {
        mVideoCateLists.add(videoCateList)
        notifyDataSetChanged()
    }

    fun add(index: Int, videoCateList: VideoCateList) {
        mVideoCateLists.add(index, videoCateList)
        notifyDataSetChanged()
    }

    fun addALL(videoCateLists: MutableList<VideoCateList>) {
        mVideoCateLists.addAll(videoCateLists)
        notifyDataSetChanged()
    }

    fun remove(index: Int) {
        mVideoCateLists.removeAt(index)
        notifyItemRemoved(index)
    }

    fun remove(videoCateList: VideoCateList) {
        mVideoCateLists.remove(videoCateList)
        notifyDataSetChanged()
    }

    /**
     * Exposes the backing list itself; changes made through it send no notify call.
     */
    val videoCateLists: MutableList<VideoCateList>
        get() = mVideoCateLists
}
