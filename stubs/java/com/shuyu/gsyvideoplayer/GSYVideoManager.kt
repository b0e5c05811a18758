// Plain stand-in for GSYVideoPlayer's com.shuyu.gsyvideoplayer.GSYVideoManager (GSYVideoPlayer is
// served only by jitpack): the single shared player. It knows which player view is playing; starting
// another one puts the previous one back to normal, as one shared media player would. No decoding.
package com.shuyu.gsyvideoplayer

import com.shuyu.gsyvideoplayer.video.StandardGSYVideoPlayer
import java.lang.ref.WeakReference

class GSYVideoManager private constructor() {

    private var current: WeakReference<StandardGSYVideoPlayer>? = null

    /** True while the current player view is in the playing state. */
    val isPlaying: Boolean
        get() = current?.get()?.currentState == StandardGSYVideoPlayer.CURRENT_STATE_PLAYING

    fun play(player: StandardGSYVideoPlayer) {
        val previous = current?.get()
        current = WeakReference(player)
        if (previous != null && previous !== player) previous.onCompletion()
    }

    /** Stops the current player: it goes back to the normal state. */
    fun stop() {
        val player = current?.get()
        current = null
        player?.onCompletion()
    }

    fun release(player: StandardGSYVideoPlayer) {
        if (current?.get() === player) current = null
        player.onCompletion()
    }

    companion object {
        private val INSTANCE = GSYVideoManager()

        @JvmStatic
        fun instance(): GSYVideoManager = INSTANCE

        @JvmStatic
        fun releaseAllVideos() {
            INSTANCE.stop()
        }
    }
}
