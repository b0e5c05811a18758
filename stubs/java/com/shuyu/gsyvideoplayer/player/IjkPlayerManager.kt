// Plain stand-in for GSYVideoPlayer's com.shuyu.gsyvideoplayer.player.IjkPlayerManager
// (GSYVideoPlayer and its native ijkplayer are served only by jitpack): the kernel the app selects.
package com.shuyu.gsyvideoplayer.player

class IjkPlayerManager : IPlayerManager
