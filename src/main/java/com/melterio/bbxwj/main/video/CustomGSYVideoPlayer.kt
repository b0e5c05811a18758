/*
 * Wraps the GSY standard player with a custom overlay that shows one video's cover, author,
 * counters, follow icon, title and an optional ad panel. The parent's init inflates the layout
 * returned by getLayoutId, so this init can then look up the overlay views. setVideoList must run
 * after init because it writes into those lateinit views. It also stores the VideoList that later
 * feeds onStartPlay and the avatar toast. Drag gestures are switched off, a tap starts playback
 * from the normal state, and the centre button resumes playback and is shown only while paused.
 */
package com.melterio.bbxwj.main.video

import android.content.Context
import android.graphics.drawable.Drawable
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.View
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import com.blankj.utilcode.util.ToastUtils
import com.melterio.bbxwj.R
import com.melterio.bbxwj.entity.VideoList
import com.module.lemlin.base.loadCenterImage
import com.module.lemlin.base.loadCircleImage
import com.module.lemlin.custom.TagTextView
import com.shuyu.gsyvideoplayer.utils.GSYVideoType
import com.shuyu.gsyvideoplayer.video.StandardGSYVideoPlayer

/**
 * 描述：自定义底部控制条视频播放器
 */
class CustomGSYVideoPlayer : StandardGSYVideoPlayer {
    constructor(context: Context, fullFlag: Boolean?) : super(context, fullFlag)
    constructor(context: Context) : super(context)
    constructor(context: Context, attrs: AttributeSet) : super(context, attrs)

    /**
     * Stays null until setVideoList is called; while it is null, starting playback fires no
     * onStartPlay callback.
     */
    private var mVideoList: VideoList? = null

    // 开始播放时回调（上报播放量）
    var onStartPlay: ((VideoList) -> Unit)? = null

    // 开始播放按钮
    private lateinit var ibControlsStart: ImageButton

    // 封面
    private lateinit var ivControlsThumb: ImageView

    // 头像
    private lateinit var ivControlsHeads: ImageView

    // 关注
    private lateinit var ivControlsAttention: ImageView

    // 点赞数量
    private lateinit var tvControlsApprove: TextView

    // 评论数量
    private lateinit var tvControlsDiscuss: TextView

    // 分享数量
    private lateinit var tvControlsShare: TextView

    // 昵称
    private lateinit var tvControlsName: TextView

    // 标题
    private lateinit var tvControlsTitle: TagTextView

    // 广告视频
    private lateinit var llControlsAd: LinearLayout

    // 广告标题
    private lateinit var tvControlsAdTitle: TextView

    // 广告详情
    private lateinit var tvControlsAdDetails: TextView

    /**
     * super.init must come first because it inflates the layout; findViewById before that would
     * find none of the overlay views.
     */
    override fun init(context: Context) {
        super.init(context)

        /**
         * 初始化组件
         */
        ibControlsStart = findViewById<ImageButton>(R.id.ibControlsStart)
        ivControlsThumb = findViewById<ImageView>(R.id.ivControlsThumb)
        ivControlsHeads = findViewById<ImageView>(R.id.ivControlsHeads)
        ivControlsAttention = findViewById<ImageView>(R.id.ivControlsAttention)
        tvControlsApprove = findViewById<TextView>(R.id.tvControlsApprove)
        tvControlsDiscuss = findViewById<TextView>(R.id.tvControlsDiscuss)
        tvControlsShare = findViewById<TextView>(R.id.tvControlsShare)
        tvControlsName = findViewById<TextView>(R.id.tvControlsName)
        tvControlsTitle = findViewById<TagTextView>(R.id.tvControlsTitle)
        llControlsAd = findViewById<LinearLayout>(R.id.llControlsAd)
        tvControlsAdTitle = findViewById<TextView>(R.id.tvControlsAdTitle)
        tvControlsAdDetails = findViewById<TextView>(R.id.tvControlsAdDetails)

        // 点击事件
        ibControlsStart.setOnClickListener(this)
        // Shows the cover while nothing is playing yet: before any state is set (-1), in the
        // normal state, or after an error.
        if (mThumbImageViewLayout != null
            && (mCurrentState == -1 || mCurrentState == CURRENT_STATE_NORMAL || mCurrentState == CURRENT_STATE_ERROR)
        ) {
            mThumbImageViewLayout.visibility = View.VISIBLE
        }
    }


    /**
     * The parent sets the gesture flags from the drag distances, so clearing them afterwards
     * overrides its choice and disables drag seeking, volume and brightness.
     */
    override fun touchSurfaceMoveFullLogic(absDeltaX: Float, absDeltaY: Float) {
        super.touchSurfaceMoveFullLogic(absDeltaX, absDeltaY)
        //不给触摸快进
        mChangePosition = false

        //不给触摸音量
        mChangeVolume = false

        //不给触摸亮度
        mBrightness = false
    }


    /**
     * The callback fires only if the state is already PLAYING when super.startPlayLogic returns
     * and a VideoList has been set.
     */
    override fun startPlayLogic() {
        super.startPlayLogic()
        if (mCurrentState == CURRENT_STATE_PLAYING) mVideoList?.let { onStartPlay?.invoke(it) }
    }

    // 点击事件
    override fun onClickUiToggle(e: MotionEvent) {
        // The parent's toggle is not called, so a tap never shows or hides the standard controls;
        // it only handles the double-tap logic and starts playback from the normal state.
        touchDoubleUp(e)
        if (mCurrentState == CURRENT_STATE_NORMAL) {
            startPlayLogic()
        }
    }

    override fun onClick(v: View?) {
        // super.onClick handles the standard player controls first; the branches below add the
        // overlay's own views.
        super.onClick(v)
        when (v?.id) {
            // Resumes playback from the current position; the false argument is passed through to
            // onVideoResume unchanged.
            R.id.ibControlsStart -> onVideoResume(false)
            R.id.ivControlsHeads -> ToastUtils.showShort(mVideoList?.title)
            else -> {}
        }
    }


    /**
     * Only PLAYING and PAUSE change the start button; every other state leaves it as it was.
     */
    override fun resolveUIState(state: Int) {
        super.resolveUIState(state)
        when (state) {
            CURRENT_STATE_PLAYING -> {
                ibControlsStart.visibility = View.GONE
            }
            CURRENT_STATE_PAUSE -> {
                ibControlsStart.visibility = View.VISIBLE
            }
            else -> {}
        }
        if (state == CURRENT_STATE_PLAYING) {
            // Resets the display mode to the default scaling each time playback enters the playing
            // state.
            GSYVideoType.setShowType(GSYVideoType.SCREEN_TYPE_DEFAULT)
        }
    }

    /**
     * Type 2 marks an ad: it shows the ad panel and tags the title with "广告". followed == 1 hides
     * the follow icon, and like == 1 picks the liked icon for the approve counter.
     */
    fun setVideoList(videoList: VideoList) {
        this.mVideoList = videoList
        tvControlsApprove.text = quantityUnit(videoList.likes)
        tvControlsDiscuss.text = quantityUnit(videoList.comments)
        tvControlsShare.text = quantityUnit(videoList.shares)
        tvControlsName.text = videoList.user.nickname
        when (videoList.type) {
            2 -> {
                llControlsAd.visibility = View.VISIBLE
                tvControlsAdTitle.text = videoList.adv_title
                tvControlsTitle.setTextTag(videoList.description, mutableListOf("广告"))
            }
            else -> {
                llControlsAd.visibility = View.GONE
                tvControlsTitle.text = videoList.description
            }
        }
        ivControlsAttention.visibility = if (videoList.followed == 1) View.GONE else View.VISIBLE
        ivControlsThumb.loadCenterImage(videoList.main_image)
        ivControlsHeads.loadCircleImage(videoList.user.avatar)
        val drawable: Drawable = if (videoList.like == 1) {
            resources.getDrawable(R.mipmap.ic_17208)
        } else {
            resources.getDrawable(R.mipmap.ic_17207)
        }
        // setCompoundDrawables draws using the drawable's own bounds, so they must be set first or
        // the icon has zero size.
        drawable.setBounds(0, 0, drawable.minimumWidth, drawable.minimumHeight)
        tvControlsApprove.setCompoundDrawables(null, drawable, null, null)
    }

    /**
     * 评论、分享等数字单位超出10000换算成万为单位
     */
    private fun quantityUnit(quantity: Int): String {
        // For example, 9999 gives "9999", 12345 gives 1.2345 and so "1.2w", and 19999 rounds to
        // "2.0w". The format follows the default locale, so its decimal separator can vary.
        return if (quantity >= 10000) {
            "%.1fw".format(quantity.toDouble() / 10000)
        } else {
            quantity.toString()
        }
    }

    /**
     * This layout must contain every id that init looks up, or the lateinit fields will fail.
     */
    override fun getLayoutId(): Int = R.layout.custom_controls_video


}
