/*
 * Uploads one file as a multipart form to the common upload endpoint. Optional progress callbacks
 * arrive on the main thread, and the parsed UploadResponse goes to the listener.
 */
package com.melterio.bbxwj.mode.manager

import com.melterio.bbxwj.entity.UploadResponse
import com.module.lemlin.mode.SubscribeListener
import com.module.lemlin.rxhttp.subscribe
import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers
import io.reactivex.rxjava3.disposables.Disposable
import java.io.File
import rxhttp.RxHttp

/**
 * The file goes under form field "file". When progress is null, progress events are dropped. Keep
 * the returned Disposable to cancel the upload.
 */
fun commonUpload(file:File, progress:UploadProgress? =null, listener:SubscribeListener<UploadResponse>): Disposable {
    return RxHttp.postForm("/api/common/upload")
            .addFile("file", file)
            .upload(
                    AndroidSchedulers.mainThread(),
                    { p ->progress?.onProgress(p)} // 上传进度回调
            )
            .asClass(UploadResponse::class.java)
            .subscribe(listener)

}
