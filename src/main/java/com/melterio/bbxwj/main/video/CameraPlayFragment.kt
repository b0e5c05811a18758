/*
 * Plays the video whose path arrives in the arguments and lets the user reject or accept it.
 * Reject goes back through the activity, which removes this fragment's back stack entry. Accept
 * runs an RxJava chain on the io scheduler. The chain grabs a frame from the video, writes it as a
 * PNG in the bitmap disk cache directory, and pairs the two paths in a Path. On the main thread it
 * then finishes the activity and opens VideoEditingActivity with both paths. mDisposable holds
 * that subscription until onDestroyView disposes it.
 */
package com.melterio.bbxwj.main.video

import android.graphics.Bitmap
import android.media.MediaMetadataRetriever
import android.os.Bundle
import android.widget.ImageView
import android.widget.VideoView

import com.melterio.bbxwj.R
import com.melterio.bbxwj.mode.manager.getDiskCacheDirectoryBitmap
import com.module.lemlin.base.BaseAbstractFragment

import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers
import io.reactivex.rxjava3.core.Flowable
import io.reactivex.rxjava3.disposables.Disposable
import io.reactivex.rxjava3.functions.BiFunction
import io.reactivex.rxjava3.functions.Function
import io.reactivex.rxjava3.schedulers.Schedulers
import io.reactivex.rxjava3.subscribers.DisposableSubscriber

import java.io.File
import java.io.FileOutputStream

class CameraPlayFragment : BaseAbstractFragment() {
    companion object {
        fun newInstance(pathVideo: String) = CameraPlayFragment().apply {
            arguments = Bundle().apply { putString(EXTRA_NAME_PATH_VIDEO, pathVideo) }
        }

        private const val EXTRA_NAME_PATH_VIDEO = "EXTRA_NAME_PATH_VIDEO"
    }

    /**
     * Read from the arguments on each access. It is null if the fragment was built without
     * newInstance.
     */
    private val pathVideo: String?
        get() = arguments?.getString(EXTRA_NAME_PATH_VIDEO)

    private var mDisposable: Disposable? = null

    override fun initView() {
        // The first completion restarts playback and turns on looping, so later plays repeat
        // without reaching this listener.
        requireView().findViewById<VideoView>(R.id.vvCameraVideo).setOnCompletionListener {
            it.start()
            it.isLooping = true
        }
        requireView().findViewById<ImageView>(R.id.ivCameraVideoNo).setOnClickListener {
            requireActivity().onBackPressed()
        }
        requireView().findViewById<ImageView>(R.id.ivCameraVideoYes).setOnClickListener {
            setFrameBitmapPath()
        }
        startVideoPlay()
    }

    override fun getLayoutResId(): Int = R.layout.fragment_camera_play

    override fun onDestroyView() {
        super.onDestroyView()
        // Disposing the subscription stops onNext or onError from running after the view is gone.
        mDisposable?.dispose()
        requireView().findViewById<VideoView>(R.id.vvCameraVideo).stopPlayback()
    }

    /** 开始播放 **/
    private fun startVideoPlay() {
        requireView().findViewById<VideoView>(R.id.vvCameraVideo).setVideoPath(pathVideo)
        requireView().findViewById<VideoView>(R.id.vvCameraVideo).start()

    }

    /** 设置视频封面图片 **/
    private fun setFrameBitmapPath() {
        val mIvCameraVideoYes = requireView().findViewById<ImageView>(R.id.ivCameraVideoYes)
        // Disabled so repeat taps don't start more extractions. Both onNext and onError enable it
        // again.
        mIvCameraVideoYes.isEnabled = false
        // This throw happens outside the stream, so onError never sees it.
        val mPathVideo = pathVideo ?: throw Exception("视频地址为空！")
        // The flatMap combiner pairs the emitted video path with the bitmap path that the inner
        // Flowable returns.
        mDisposable = Flowable.just(mPathVideo).flatMap(Function<String, Flowable<String>> {
            val mRetriever = MediaMetadataRetriever()
            mRetriever.setDataSource(pathVideo)
            val mFile = File(
                getDiskCacheDirectoryBitmap(requireContext()).path,
                "video_${System.currentTimeMillis()}.png"
            )
            // The retriever is released before the null check, so it is freed even when no frame
            // comes back. The throw reaches onError.
            val mBitmap = mRetriever.frameAtTime.also { mRetriever.release() } ?: throw Exception("帧图为空！")
            val mFileOutputStream = FileOutputStream(mFile)
            mBitmap.compress(Bitmap.CompressFormat.PNG, 100, mFileOutputStream)
            mFileOutputStream.flush()
            mFileOutputStream.close()
            Flowable.just(mFile.path)
        }, BiFunction<String, String, Path> { pathVideo, pathBitmap -> Path(pathVideo, pathBitmap) })
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribeWith(object : DisposableSubscriber<Path>() {
                override fun onNext(path: Path) {
                    mIvCameraVideoYes.isEnabled = true
                    // finish only schedules the close, so requireActivity still works for the next
                    // call.
                    requireActivity().finish()
                    VideoEditingActivity.openEditing(requireActivity(), path.pathVideo, path.pathBitmap)
                }

                override fun onError(t: Throwable) {
                    mIvCameraVideoYes.isEnabled = true
                    toast(message = t.message ?: "未知错误")
                }

                override fun onComplete() {}
            })
    }

    /**
     * Carries both paths to onNext.
     */
    data class Path(
        val pathVideo: String,
        val pathBitmap: String
    )
}
