package com.module.lemlin.mode

import android.os.Looper
import androidx.lifecycle.MutableLiveData
import com.module.lemlin.rxhttp.HttpServiceResponse
import com.module.lemlin.rxhttp.Status

/**
 * Publishes a request's START, SUCCESS (with the data) and FAILURE (with the throwable) into the LiveData.
 */
open class ViewModelSubscribe<T>(private val liveData: MutableLiveData<HttpServiceResponse<T>>) : SubscribeListener<T> {

    override fun onStart() {
        publish(HttpServiceResponse(Status.START))
    }

    override fun onSuccess(resp: T) {
        publish(HttpServiceResponse(Status.SUCCESS, httpData = resp))
    }

    override fun onFailure(throwable: Throwable) {
        publish(HttpServiceResponse(Status.FAILURE, throwable = throwable))
    }

    // A request may be started off the main thread (LocationUtils calls back on a worker thread).
    private fun publish(response: HttpServiceResponse<T>) {
        if (Looper.myLooper() == Looper.getMainLooper()) liveData.value = response else liveData.postValue(response)
    }
}
