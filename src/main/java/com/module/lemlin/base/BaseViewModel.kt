package com.module.lemlin.base

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import io.reactivex.rxjava3.disposables.CompositeDisposable

/**
 * 基类ViewModel: the requests' subscriptions, reached as dispose or getDispose(), end with the model.
 */
open class BaseViewModel(application: Application) : AndroidViewModel(application) {

    @get:JvmName("disposeProperty")
    val dispose = CompositeDisposable()

    fun getDispose(): CompositeDisposable = dispose

    override fun onCleared() {
        super.onCleared()
        dispose.clear()
    }
}
