/*
 * Shows a user's videos in a player list: the list comes from the constructor, while the user id
 * and the start index are read back from the arguments bundle. When the data is loaded, the
 * fragment scrolls to that index, marks it as selected in the inherited adapter and then hands
 * over the list. A tap on a video's avatar either closes the host activity (when it is the user
 * this list belongs to) or opens that person's profile.
 */
package com.melterio.bbxwj.main.video.base

import android.os.Bundle
import android.view.View

import androidx.recyclerview.widget.RecyclerView

import com.melterio.bbxwj.R
import com.melterio.bbxwj.entity.User
import com.melterio.bbxwj.entity.VideoList
import com.melterio.bbxwj.main.host.side.MainUserInfoActivity

/**
 * The video list comes in through the constructor (empty on a fragment the framework recreates),
 * while the user id and start position travel in the arguments bundle.
 */
class VideoUserFragment(private val mVideoLists: List<VideoList> = listOf()) : BaseVideoFragment() {

    companion object {
        private const val EXTRA_NAME_USER_ID = "EXTRA_NAME_USER_ID"
        private const val EXTRA_NAME_POSITION = "EXTRA_NAME_POSITION"

        // Fragment 工厂函数，负责初始化 Fragment 并传递需要的参数
        fun newInstance(userId: Int, position: Int, videoLists: List<VideoList>) : VideoUserFragment {
            // Only the two ints go into the bundle; the video list goes to the constructor.
            val bundle = Bundle()
            bundle.putInt(EXTRA_NAME_USER_ID, userId)
            bundle.putInt(EXTRA_NAME_POSITION, position)
            return VideoUserFragment(videoLists).apply { arguments = bundle }
        }
    }

    /**
     * Both getters read the bundle on each access and fall back to 0 when there are no arguments
     * or the key is absent; newInstance(7, 3, list) gives user 7 at index 3.
     */
    private val mUserId get() = this.arguments?.getInt(EXTRA_NAME_USER_ID) ?: 0
    private val mPosition get() = this.arguments?.getInt(EXTRA_NAME_POSITION) ?: 0

    override fun initData() {
        val videoBody = requireView().findViewById<RecyclerView>(R.id.rvVideoBody)
        // The same index drives the scroll and the selection, so the row scrolled to is also the
        // one marked as selected.
        videoBody.layoutManager?.scrollToPosition(mPosition)
        mPlayerAdapter.mSelectPosition = mPosition
        // toMutableList gives the adapter its own copy, so the constructor's list is not changed
        // through it.
        mPlayerAdapter.setNewInstance(mVideoLists.toMutableList())
    }

    override fun setOnItemChildClickListener(videoList: VideoList, view: View, position: Int) {
        super.setOnItemChildClickListener(videoList, view, position)
        when (view.id) {
            R.id.ivControlsHeads -> {
                // The owner's avatar closes the host activity instead of opening another copy of
                // the same profile.
                if (mUserId == videoList.user_id) {
                    requireActivity().finish()
                } else {
                    // apply changes the tapped item's User object in place before it is passed on.
                    MainUserInfoActivity.open(requireActivity(), videoList.user.apply { who = User.Who.USER_HE })
                }
            }
        }
    }

}
