/*
 * Receives progress updates while commonUpload sends a file.
 */
package com.melterio.bbxwj.mode.manager

import rxhttp.wrapper.entity.Progress

interface UploadProgress {
    fun onProgress(progress: Progress);
}
