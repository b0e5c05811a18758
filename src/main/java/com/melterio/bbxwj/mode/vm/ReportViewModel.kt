/*
 * Loads report types, submits a report and uploads files. Each request's handle goes into dispose
 * and its result lands in its own LiveData. Uploads also stream transfer progress into
 * progressLiveData, and the chosen upload type is written onto the response before it is
 * delivered.
 */
package com.melterio.bbxwj.mode.vm

import android.app.Application

import androidx.lifecycle.MutableLiveData

import com.melterio.bbxwj.entity.ReportTypeResponse
import com.melterio.bbxwj.entity.UploadResponse
import com.melterio.bbxwj.mode.api.reportSubmit
import com.melterio.bbxwj.mode.api.reportTypeList
import com.melterio.bbxwj.mode.manager.UploadProgress
import com.melterio.bbxwj.mode.manager.commonUpload
import com.module.lemlin.base.BaseViewModel
import com.module.lemlin.mode.ViewModelSubscribe
import com.module.lemlin.rxhttp.HttpServiceData
import com.module.lemlin.rxhttp.HttpServiceResponse

import java.io.File

import rxhttp.wrapper.entity.Progress

/**
 * @功能:举报
 */
class ReportViewModel(application: Application) : BaseViewModel(application) {

    val reportTypeLiveData = MutableLiveData<HttpServiceResponse<ReportTypeResponse>>()
    /**
     * Receives the response of reportSubmit, which is typed only as the base HttpServiceData.
     */
    val baseLiveData = MutableLiveData<HttpServiceResponse<HttpServiceData>>()
    val uploadLiveData = MutableLiveData<HttpServiceResponse<UploadResponse>>()

    /**
     * Holds the latest upload progress and is updated with postValue.
     */
    val progressLiveData = MutableLiveData<Progress>()


    fun reportTypeList() {
        dispose.add(reportTypeList(object : ViewModelSubscribe<ReportTypeResponse>(
            reportTypeLiveData
        ) {}))
    }

    /**
     * Both ids are sent as strings, and images is passed through as a single string.
     */
    fun reportSubmit(videoId: Int, typeId: Int, content: String, images: String) {
        dispose.add(reportSubmit(videoId.toString(), typeId.toString(), content, images,
            object : ViewModelSubscribe<HttpServiceData>(baseLiveData) {}))
    }

    fun commonUpload(
        path: String,
        type: UploadResponse.Type = UploadResponse.Type.FILE_NULL
    ) {
        // An empty path returns at once: no request is made and no LiveData changes.
        if (path.isEmpty()) return
        dispose.add(
            commonUpload(
                File(path),
                object : UploadProgress {
                    override fun onProgress(progress: Progress) {
                        // postValue works from any thread. Rapid posts can be merged before the
                        // main thread runs, so observers may see only the latest progress.
                        progressLiveData.postValue(progress)
                    }
                },
                object :
                    ViewModelSubscribe<UploadResponse>(uploadLiveData) {
                    override fun onSuccess(resp: UploadResponse) {
                        // Stamping the caller's type on the response lets observers of the single
                        // uploadLiveData tell which kind of upload finished; it defaults to
                        // FILE_NULL.
                        resp.type = type
                        super.onSuccess(resp)
                    }
                })
        )
    }
}
