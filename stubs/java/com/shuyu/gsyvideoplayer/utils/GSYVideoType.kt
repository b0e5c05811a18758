// Plain stand-in for GSYVideoPlayer's com.shuyu.gsyvideoplayer.utils.GSYVideoType (GSYVideoPlayer is
// served only by jitpack): the shared display (scaling) type of all players.
package com.shuyu.gsyvideoplayer.utils

object GSYVideoType {
    const val SCREEN_TYPE_DEFAULT = 0

    private var showType = SCREEN_TYPE_DEFAULT

    @JvmStatic
    fun setShowType(type: Int) {
        showType = type
    }
}
