/*
 * Binds each video row to a CustomGSYVideoPlayer set up for cached, looping playback that starts
 * once prepared. The adapter's onStartPlay callback is copied into each player at bind time.
 * mSelectPosition decides which bound row starts by itself. getCustomGSYVideoPlayer lets callers
 * reach the player of a row that is currently laid out.
 */
package com.melterio.bbxwj.main.video.adapter

import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.melterio.bbxwj.R
import com.melterio.bbxwj.entity.VideoList
import com.melterio.bbxwj.main.video.CustomGSYVideoPlayer
import com.shuyu.gsyvideoplayer.builder.GSYVideoOptionBuilder

class PlayerGSYAdapter :
    BaseQuickAdapter<VideoList, BaseViewHolder>(
        R.layout.item_test_video
    ) {

    init {
        addChildClickViewIds(
            R.id.ivControlsHeads,
            R.id.ivControlsAttention,
            R.id.tvControlsApprove,
            R.id.tvControlsDiscuss,
            R.id.tvControlsShare,
            R.id.tvControlsAdDetails
        )
    }

    var mSelectPosition = 0

    // 视频开始播放时回调
    var onStartPlay: ((VideoList) -> Unit)? = null

    override fun convert(holder: BaseViewHolder, item: VideoList) {
        val gsyVideoPlayer = holder.getView<CustomGSYVideoPlayer>(R.id.gsyVideoPlayer)
        // The play tag and the play position both come from the row's layout position; for
        // example, the fourth row gets tag "3" and position 3.
        val option = GSYVideoOptionBuilder()
            .setUrl(item.path)
            .setCacheWithPlay(true)
            .setLooping(true)
            .setPlayTag(holder.layoutPosition.toString())
            .setPlayPosition(holder.layoutPosition)
            .setReleaseWhenLossAudio(false)
            .setStartAfterPrepared(true)
        gsyVideoPlayer.setVideoList(item)
        // Copies the current callback value, so replacing onStartPlay later affects only rows
        // bound afterwards.
        gsyVideoPlayer.onStartPlay = onStartPlay
        option.build(gsyVideoPlayer)
        // Only the row matching mSelectPosition autoplays; it defaults to 0, the first row.
        if (mSelectPosition == holder.layoutPosition) {
            gsyVideoPlayer.startPlayLogic()
        }
    }

    fun getCustomGSYVideoPlayer(position: Int): CustomGSYVideoPlayer? {
        // Returns null when no holder is laid out at that position, such as a row scrolled off
        // screen.
        val viewHolder = recyclerView.findViewHolderForLayoutPosition(position)
        if (viewHolder != null && viewHolder.itemView != null) {
            return viewHolder.itemView.findViewById(R.id.gsyVideoPlayer)
        }
        return null
    }

    companion object {
        private const val TAG = "PlayerGSYAdapter"
    }


}
