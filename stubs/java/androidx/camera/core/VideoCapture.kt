// Plain stand-in for the old CameraX androidx.camera.core.VideoCapture use case (gone from the
// served CameraX releases; there is no camera device here). startRecording writes the output file
// (a short MP4 header, no frames); stopRecording finishes it and calls onVideoSaved with its Uri on
// the executor given to startRecording, so the record -> preview -> publish flow can run.
package androidx.camera.core

import android.net.Uri
import java.io.File
import java.io.IOException
import java.util.concurrent.Executor

class VideoCapture private constructor() : UseCase() {

    class Builder {
        fun setTargetAspectRatio(aspectRatio: Int) = this

        fun setTargetRotation(rotation: Int) = this

        fun setBitRate(bitRate: Int) = this

        fun setVideoFrameRate(videoFrameRate: Int) = this

        fun build() = VideoCapture()
    }

    class OutputFileOptions private constructor(val file: File) {
        class Builder(private val file: File) {
            fun build() = OutputFileOptions(file)
        }
    }

    class OutputFileResults(val savedUri: Uri?)

    interface OnVideoSavedCallback {
        fun onVideoSaved(outputFileResults: OutputFileResults)
        fun onError(videoCaptureError: Int, message: String, cause: Throwable?)
    }

    private class Recording(val file: File, val executor: Executor, val callback: OnVideoSavedCallback)

    private var recording: Recording? = null

    fun startRecording(outputFileOptions: OutputFileOptions, executor: Executor, callback: OnVideoSavedCallback) {
        if (boundCamera == null) {
            executor.execute { callback.onError(ERROR_INVALID_CAMERA, "Not bound to a Camera", null) }
            return
        }
        if (recording != null) {
            executor.execute { callback.onError(ERROR_RECORDING_IN_PROGRESS, "It is still in video recording!", null) }
            return
        }
        val file = outputFileOptions.file
        try {
            file.parentFile?.mkdirs()
            file.writeBytes(FILE_TYPE_BOX)
        } catch (e: IOException) {
            executor.execute { callback.onError(ERROR_FILE_IO, "Failed to write ${file.path}", e) }
            return
        }
        recording = Recording(file, executor, callback)
    }

    /** Finishes the file and reports it; does nothing when not recording. */
    fun stopRecording() {
        val current = recording ?: return
        recording = null
        try {
            current.file.appendBytes(MEDIA_DATA_BOX)
            current.executor.execute { current.callback.onVideoSaved(OutputFileResults(Uri.fromFile(current.file))) }
        } catch (e: IOException) {
            current.executor.execute { current.callback.onError(ERROR_FILE_IO, "Failed to write ${current.file.path}", e) }
        }
    }

    companion object {
        const val ERROR_UNKNOWN = 0
        const val ERROR_RECORDING_IN_PROGRESS = 3
        const val ERROR_FILE_IO = 4
        const val ERROR_INVALID_CAMERA = 5

        // "ftyp" box: brand isom, compatible isom and mp41; then an empty "mdat" box.
        private val FILE_TYPE_BOX = byteArrayOf(0, 0, 0, 24) + "ftypisom".toByteArray() +
            byteArrayOf(0, 0, 2, 0) + "isommp41".toByteArray()
        private val MEDIA_DATA_BOX = byteArrayOf(0, 0, 0, 8) + "mdat".toByteArray()
    }
}
