/*
 * Pairs the uploaded-file data with a mutable tag for the kind of upload.
 */
package com.melterio.bbxwj.entity

import com.module.lemlin.rxhttp.HttpServiceData

data class UploadResponse(val data: UploadEntity) : HttpServiceData() {
    enum class Type {
        FILE_NULL,
        FILE_VIDEO,
        FILE_IMAGE_AD,
        FILE_IMAGE_FRAME
    }

    /**
     * This property is declared in the class body, so equals, hashCode and copy ignore it; it
     * starts as FILE_NULL.
     */
    var type: Type = Type.FILE_NULL
}
