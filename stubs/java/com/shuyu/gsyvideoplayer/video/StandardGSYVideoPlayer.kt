// Plain stand-in for GSYVideoPlayer's com.shuyu.gsyvideoplayer.video.StandardGSYVideoPlayer
// (GSYVideoPlayer, a video player, is served only by jitpack). A FrameLayout that inflates
// getLayoutId() and keeps the player state (normal -> playing <-> pause, error, released) with the
// hooks its subclass overrides; it decodes nothing and shows no frames.
package com.shuyu.gsyvideoplayer.video

import android.content.Context
import android.util.AttributeSet
import android.view.GestureDetector
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.widget.FrameLayout
import android.widget.RelativeLayout
import com.shuyu.gsyvideoplayer.GSYVideoManager
import kotlin.math.abs

open class StandardGSYVideoPlayer : FrameLayout, View.OnClickListener {

    constructor(context: Context, fullFlag: Boolean?) : super(context) {
        init(context)
    }

    constructor(context: Context) : super(context) {
        init(context)
    }

    constructor(context: Context, attrs: AttributeSet) : super(context, attrs) {
        init(context)
    }

    /** -1 until setUp; then one of the CURRENT_STATE_ values. */
    protected var mCurrentState = -1

    /** Cleared by a subclass to stop a drag from seeking, changing the volume or the brightness. */
    protected var mChangePosition = false
    protected var mChangeVolume = false
    protected var mBrightness = false

    /** The cover layout (@id/thumb of the layout, else a detached one). Shown unless playing. */
    protected lateinit var mThumbImageViewLayout: RelativeLayout

    protected var mStartButton: View? = null
    protected var mUrl: String? = null
    protected var mLooping = false

    var playTag: String = ""
    var playPosition: Int = -22

    val currentState: Int get() = mCurrentState

    private val gestureDetector = GestureDetector(context, object : GestureDetector.SimpleOnGestureListener() {
        override fun onDown(e: MotionEvent): Boolean = true

        override fun onSingleTapConfirmed(e: MotionEvent): Boolean {
            onClickUiToggle(e)
            return true
        }

        override fun onDoubleTap(e: MotionEvent): Boolean {
            touchDoubleUp(e)
            return true
        }

        override fun onScroll(e1: MotionEvent?, e2: MotionEvent, distanceX: Float, distanceY: Float): Boolean {
            val start = e1 ?: return false
            touchSurfaceMoveFullLogic(abs(e2.x - start.x), abs(e2.y - start.y))
            return true
        }
    })

    /** Inflates getLayoutId() into this view and looks up the ids the player drives. */
    protected open fun init(context: Context) {
        if (getLayoutId() != 0) LayoutInflater.from(context).inflate(getLayoutId(), this)
        mThumbImageViewLayout = findByName("thumb") as? RelativeLayout ?: RelativeLayout(context)
        mStartButton = findByName("start")?.also { it.setOnClickListener(this) }
    }

    private fun findByName(name: String): View? =
        resources.getIdentifier(name, "id", context.packageName).takeIf { it != 0 }?.let { findViewById(it) }

    open fun getLayoutId(): Int = 0

    /** Takes the video to play; the state becomes normal. */
    open fun setUp(url: String?, cacheWithPlay: Boolean, title: String?): Boolean {
        if (mCurrentState == CURRENT_STATE_PLAYING || mCurrentState == CURRENT_STATE_PAUSE) {
            GSYVideoManager.instance().release(this)
        }
        mUrl = url
        setStateAndUi(CURRENT_STATE_NORMAL)
        return true
    }

    fun setLooping(looping: Boolean) {
        mLooping = looping
    }

    /** Starts playing (no decoding): becomes the manager's current player; error without an url. */
    open fun startPlayLogic() {
        if (mUrl.isNullOrEmpty()) {
            setStateAndUi(CURRENT_STATE_ERROR)
            return
        }
        GSYVideoManager.instance().play(this)
        setStateAndUi(CURRENT_STATE_PLAYING)
    }

    open fun onVideoPause() {
        if (mCurrentState == CURRENT_STATE_PLAYING) setStateAndUi(CURRENT_STATE_PAUSE)
    }

    open fun onVideoResume(seek: Boolean) {
        if (mCurrentState == CURRENT_STATE_PAUSE) {
            GSYVideoManager.instance().play(this)
            setStateAndUi(CURRENT_STATE_PLAYING)
        }
    }

    /** Back to the normal (not playing) state; called by the manager on stop and release. */
    open fun onCompletion() {
        setStateAndUi(CURRENT_STATE_NORMAL)
    }

    fun release() {
        GSYVideoManager.instance().release(this)
    }

    protected fun setStateAndUi(state: Int) {
        mCurrentState = state
        resolveUIState(state)
    }

    /** Shows the cover unless playing or paused. */
    protected open fun resolveUIState(state: Int) {
        mThumbImageViewLayout.visibility =
            if (state == CURRENT_STATE_PLAYING || state == CURRENT_STATE_PAUSE) View.GONE else View.VISIBLE
    }

    /** The start button toggles: normal/error -> play, playing -> pause, pause -> resume. */
    override fun onClick(v: View?) {
        if (v != null && v === mStartButton) clickStartIcon()
    }

    protected open fun clickStartIcon() {
        when (mCurrentState) {
            CURRENT_STATE_PLAYING -> onVideoPause()
            CURRENT_STATE_PAUSE -> onVideoResume(false)
            else -> startPlayLogic()
        }
    }

    /** A single tap on the surface. */
    protected open fun onClickUiToggle(e: MotionEvent) {}

    /** A double tap: pauses or resumes once the video has started. */
    protected open fun touchDoubleUp(e: MotionEvent) {
        if (mCurrentState == CURRENT_STATE_PLAYING || mCurrentState == CURRENT_STATE_PAUSE) clickStartIcon()
    }

    /** A drag on the surface, by its distance along each axis. */
    protected open fun touchSurfaceMoveFullLogic(absDeltaX: Float, absDeltaY: Float) {
        mChangePosition = absDeltaX >= absDeltaY
        mChangeVolume = !mChangePosition
        mBrightness = false
    }

    override fun onTouchEvent(event: MotionEvent): Boolean = gestureDetector.onTouchEvent(event)

    companion object {
        const val CURRENT_STATE_NORMAL = 0
        const val CURRENT_STATE_PLAYING = 2
        const val CURRENT_STATE_PAUSE = 5
        const val CURRENT_STATE_ERROR = 7
    }
}
