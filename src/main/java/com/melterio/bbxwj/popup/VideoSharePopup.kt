/*
 * Shows a bottom-anchored share sheet over a transparent, blurred background, sliding up on show
 * and down on dismiss. The close icon dismisses it. Every other action icon passes the tapped view
 * and the current video to onClick, so the caller tells actions apart by view id. Call setVideoId
 * before showing, or the callback receives null.
 */
package com.melterio.bbxwj.popup

import android.content.Context
import android.graphics.Color
import android.view.Gravity
import android.view.View
import android.view.animation.Animation
import android.view.animation.TranslateAnimation
import android.widget.ImageView

import com.melterio.bbxwj.R
import com.melterio.bbxwj.entity.VideoList

import razerdp.basepopup.BasePopupWindow

class VideoSharePopup(
    context: Context,
    val onClick: (View, VideoList?) -> Unit
) : BasePopupWindow(context) {

    /**
     * Passed to every action callback. It stays null until setVideoId is called and keeps its last
     * value across later shows.
     */
    private var mVideoList: VideoList? = null

    // 最近点击的分享目标图标
    private var mShareResourceId = 0

    init {
        setContentView(onCreateContentView())
        setAdjustInputMethod(false)
        setPopupGravity(Gravity.BOTTOM)
        setOverlayNavigationBar(false)
        setBackgroundColor(Color.TRANSPARENT)
        setAlignBackground(true)
        setBlurBackgroundEnable(true)
    }

    fun onCreateContentView(): View {
        return createPopupById(R.layout.popup_video_share)
    }

    override fun onViewCreated(contentView: View) {
        super.onViewCreated(contentView)
        contentView.findViewById<ImageView>(R.id.ivVideoShareClose).setOnClickListener { dismiss() }
        // 微信
        contentView.findViewById<ImageView>(R.id.ivVideoShareWX2).setOnClickListener {
            // Only the WeChat icon records an id. The other actions leave the previous value, so
            // getShareResourceId reports the last WeChat choice, not the last tap.
            mShareResourceId = R.drawable.share_wechat
            onClick.invoke(it, mVideoList)
        }
        // 举报
        contentView.findViewById<ImageView>(R.id.ivVideoShareReport).setOnClickListener { onClick.invoke(it, mVideoList) }
        // 屏蔽此条动态
        contentView.findViewById<ImageView>(R.id.ivVideoShareShieldDynamic).setOnClickListener { onClick.invoke(it, mVideoList) }
        // 屏蔽此发布人
        contentView.findViewById<ImageView>(R.id.ivVideoShareShieldPeople).setOnClickListener { onClick.invoke(it, mVideoList) }
    }

    /**
     * Y runs from 1 to 0 relative to the popup's own height, so it starts one full height below
     * its place and slides up over 300 ms. The dismiss animation mirrors this from 0 to 1.
     */
    override fun onCreateShowAnimation(w: Int, h: Int): Animation {
        return TranslateAnimation(
            Animation.RELATIVE_TO_SELF, 0f, Animation.RELATIVE_TO_SELF, 0f, Animation.RELATIVE_TO_SELF, 1f, Animation.RELATIVE_TO_SELF, 0f
        ).apply { duration = 300 }
    }

    override fun onCreateDismissAnimation(): Animation {
        return TranslateAnimation(
            Animation.RELATIVE_TO_SELF, 0f, Animation.RELATIVE_TO_SELF, 0f, Animation.RELATIVE_TO_SELF, 0f, Animation.RELATIVE_TO_SELF, 1f
        ).apply { duration = 300 }
    }

    /**
     * Returns 0 until the WeChat icon has been tapped at least once.
     */
    fun getShareResourceId(): Int = mShareResourceId

    /**
     * Builder-style setter that returns this for chaining before show. It stores the whole
     * VideoList, not an id.
     */
    fun setVideoId(videoList: VideoList): VideoSharePopup {
        mVideoList = videoList
        return this
    }

}
