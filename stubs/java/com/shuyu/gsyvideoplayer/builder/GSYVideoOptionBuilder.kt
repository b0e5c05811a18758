// Plain stand-in for GSYVideoPlayer's com.shuyu.gsyvideoplayer.builder.GSYVideoOptionBuilder
// (GSYVideoPlayer is served only by jitpack): collects a video's options and hands them to a
// player view with build(player).
package com.shuyu.gsyvideoplayer.builder

import com.shuyu.gsyvideoplayer.video.StandardGSYVideoPlayer

class GSYVideoOptionBuilder {
    private var url: String? = null
    private var cacheWithPlay = false
    private var looping = false
    private var playTag = ""
    private var playPosition = -22

    fun setUrl(url: String?) = apply { this.url = url }

    fun setCacheWithPlay(cacheWithPlay: Boolean) = apply { this.cacheWithPlay = cacheWithPlay }

    fun setLooping(looping: Boolean) = apply { this.looping = looping }

    fun setPlayTag(playTag: String) = apply { this.playTag = playTag }

    fun setPlayPosition(playPosition: Int) = apply { this.playPosition = playPosition }

    /** Kept for the callers; the stand-in has no audio focus to lose. */
    fun setReleaseWhenLossAudio(releaseWhenLossAudio: Boolean) = this

    /** Kept for the callers; startPlayLogic() is what starts the stand-in. */
    fun setStartAfterPrepared(startAfterPrepared: Boolean) = this

    fun build(player: StandardGSYVideoPlayer) {
        player.playTag = playTag
        player.playPosition = playPosition
        player.setLooping(looping)
        player.setUp(url, cacheWithPlay, null)
    }
}
