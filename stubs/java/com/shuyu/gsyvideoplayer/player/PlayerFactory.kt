// Plain stand-in for GSYVideoPlayer's com.shuyu.gsyvideoplayer.player.PlayerFactory (GSYVideoPlayer
// is served only by jitpack): remembers the player kernel the app selects.
package com.shuyu.gsyvideoplayer.player

object PlayerFactory {
    private var playManager: Class<out IPlayerManager> = IjkPlayerManager::class.java

    @JvmStatic
    fun setPlayManager(playManager: Class<out IPlayerManager>) {
        this.playManager = playManager
    }
}
