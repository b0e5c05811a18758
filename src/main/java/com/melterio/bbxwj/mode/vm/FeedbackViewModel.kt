/*
 * Loads the list of feedback types and submits feedback. Each request writes its response to its
 * own LiveData and registers its Disposable with dispose.
 */
package com.melterio.bbxwj.mode.vm

import android.app.Application
import androidx.lifecycle.MutableLiveData
import com.melterio.bbxwj.entity.FeedbackTypeResponse
import com.melterio.bbxwj.mode.api.feedbackSubmit
import com.melterio.bbxwj.mode.api.feedbackTypeList
import com.module.lemlin.base.BaseViewModel
import com.module.lemlin.mode.ViewModelSubscribe
import com.module.lemlin.rxhttp.HttpServiceData
import com.module.lemlin.rxhttp.HttpServiceResponse

/**
 * 反馈
 */
class FeedbackViewModel(application: Application) : BaseViewModel(application) {

    val feedbackTypeLiveData = MutableLiveData<HttpServiceResponse<FeedbackTypeResponse>>()
    fun feedbackTypeList() {
        feedbackTypeList(ViewModelSubscribe(feedbackTypeLiveData)).also {   dispose.add(it) }
    }

    val feedbackSubmitLiveData = MutableLiveData<HttpServiceResponse<HttpServiceData>>()
    fun feedbackSubmit(typeId:Int,content:String) {
        // typeId is sent as text, so 3 becomes "3"; content is passed through unchanged.
        feedbackSubmit(typeId.toString(),content,ViewModelSubscribe(feedbackSubmitLiveData)).also {   dispose.add(it) }
    }

}
