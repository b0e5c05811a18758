// Plain stand-in for GSYVideoPlayer's com.shuyu.gsyvideoplayer.player.IPlayerManager (GSYVideoPlayer
// is served only by jitpack): the type of a player kernel.
package com.shuyu.gsyvideoplayer.player

interface IPlayerManager
