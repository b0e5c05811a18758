/*
 * Shows the home video feed for one category, whose id comes from the fragment arguments. The
 * initial load and refresh request the list for that category, and load-more makes the same call
 * with the extra true flag. Avatar taps open the author's profile once a login token exists, with
 * the author tagged as either the current user or another user.
 */
package com.melterio.bbxwj.main.video.base

import android.os.Bundle
import android.view.View
import com.melterio.bbxwj.R
import com.melterio.bbxwj.app.RZApplication
import com.melterio.bbxwj.entity.User
import com.melterio.bbxwj.entity.VideoList
import com.melterio.bbxwj.main.access.AccessActivity
import com.melterio.bbxwj.main.host.side.MainUserInfoActivity
import com.scwang.smart.refresh.layout.api.RefreshLayout

/**
 * <p>功能描述：首页</p>
 */
class VideoHomeFragment : BaseVideoFragment() {


    /**
     * 0 when no arguments were given; that 0 is then sent as the category id.
     */
    private val mCateId: Int
        get() {
        return arguments?.getInt(EXTRA_NAME_CATE_ID) ?: 0
    }

    override fun initData() {
        getViewModel().videoIndex(mCateId)
    }



    override fun setOnItemChildClickListener(videoList: VideoList, view: View, position: Int) {
        val token = RZApplication.token()
        if (token.isNullOrEmpty()) {
            AccessActivity.open(requireActivity())
        } else {
            super.setOnItemChildClickListener(videoList, view, position)
            if (view.id == R.id.ivControlsHeads) {
                val me = RZApplication.userInfoMe()
                // Sets who on the list item's own user object before opening the profile, so the
                // flag stays on that item afterwards.
                val user: User = if (me?.id == videoList.user.id) {
                    videoList.user.apply { this.who = User.Who.USER_ME }
                } else {
                    videoList.user.apply { this.who = User.Who.USER_HE }
                }
                MainUserInfoActivity.open(requireActivity(), user)
            }
        }
    }

    override fun setOnRefreshListener(refreshLayout: RefreshLayout) {
        getViewModel().videoIndex(mCateId)
    }

    override fun setOnLoadMoreListener(refreshLayout: RefreshLayout) {
        getViewModel().videoIndex(mCateId, true)
    }

    companion object {

        private const val EXTRA_NAME_CATE_ID = "EXTRA_NAME_CATE_ID"

        fun newInstance(cateId: Int): VideoHomeFragment {
            val args = Bundle().apply {
                putInt(EXTRA_NAME_CATE_ID, cateId)
            }
            val fragment = VideoHomeFragment()
            fragment.arguments = args
            return fragment
        }
    }
}
