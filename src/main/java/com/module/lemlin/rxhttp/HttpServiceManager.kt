/*
 * Holds the base URL and the shared path each HttpServiceData request takes to its
 * SubscribeListener. Results are handled on the Android main thread, codes other than 200 and 201
 * are turned into errors, and a 401 error raises the login popup unless it is already showing.
 */
package com.module.lemlin.rxhttp

import com.module.lemlin.mode.SubscribeListener
import com.module.lemlin.view.LoginAuthPopup
import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers
import io.reactivex.rxjava3.core.Observable
import io.reactivex.rxjava3.disposables.Disposable

/**
 * 这里设置baseUrl
 */
val baseUrl: String get() = System.getProperty("app.baseUrl") ?: "http://www.service.example"

/**
 * RxJava执行线程管理
 * @param observable 发送信息
 * @param subscribe 接收结果
 */
fun <HttpData : HttpServiceData> subscribe(
    observable: Observable<HttpData>,
    subscribe: SubscribeListener<HttpData>
): Disposable {
    // doOnNext, doOnError and both callbacks come after observeOn, so they run on the main thread.
    // For example, code 500 throws CustomException("500", msg) inside doOnNext; RxJava turns this
    // into an error that reaches doOnError and then onFailure.
    return observable
        .observeOn(AndroidSchedulers.mainThread()) //在UI线程中对返回的数据进行处理
        .doOnSubscribe {
            subscribe.onStart()//订阅事件
        }
        .doOnNext {
            //判断请求返回结果
            if (it.code != 200 && it.code != 201) throw CustomException(
                it.code.toString(),
                it.msg
            )
        }
        .doOnError {
            //401未登录弹窗
            if (getCode(it) == 401 && !LoginAuthPopup.isShowing()) LoginAuthPopup.show()
        }
        .subscribe(
            {
                //成功
                subscribe.onSuccess(it)
            },
            {
                //失败
                subscribe.onFailure(it)
            }
        )
}

/**
 * The same as subscribe(observable, listener), called on the observable.
 */
@JvmName("subscribeListener")
fun <HttpData : HttpServiceData> Observable<HttpData>.subscribe(listener: SubscribeListener<HttpData>): Disposable =
    com.module.lemlin.rxhttp.subscribe(this, listener)
