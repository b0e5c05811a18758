package com.module.lemlin.mode

/**
 * 请求回调: onStart on the subscribing thread, onSuccess and onFailure on the main thread.
 */
interface SubscribeListener<T> {
    fun onStart()
    fun onSuccess(resp: T)
    fun onFailure(throwable: Throwable)
}
