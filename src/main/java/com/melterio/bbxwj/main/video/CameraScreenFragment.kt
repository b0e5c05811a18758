/*
 * Shows a CameraX preview, records clips of at most 16 seconds into the video cache, and lets the
 * user pick a gallery video to hand to an editing screen. initView wires the buttons and asks for
 * the ProcessCameraProvider; once it is ready, bindUseCases builds a Preview and a VideoCapture,
 * binds them as one group to the fragment lifecycle and attaches the preview surface. A record tap
 * starts recording through VideoFileSaver, whose isSaving LiveData drives setControlView, while a
 * countdown timer shows elapsed time and stops the recording at its limit. A picked gallery video
 * goes through onActivityResult, which saves one frame as a PNG on an IO thread and then opens
 * VideoEditingActivity. The mUseCases list is the shared state that the preview and videoCapture
 * getters search, and each rebind replaces it.
 */
package com.melterio.bbxwj.main.video

import android.Manifest
import android.annotation.SuppressLint
import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.media.MediaMetadataRetriever
import android.os.CountDownTimer
import android.util.Rational
import android.view.Surface
import android.view.View
import android.widget.ImageView
import android.widget.TextView

import androidx.camera.core.AspectRatio
import androidx.camera.core.Camera
import androidx.camera.core.CameraControl
import androidx.camera.core.CameraInfo
import androidx.camera.core.CameraSelector
import androidx.camera.core.Preview
import androidx.camera.core.UseCase
import androidx.camera.core.UseCaseGroup
import androidx.camera.core.VideoCapture
import androidx.camera.core.ViewPort
import androidx.camera.lifecycle.ProcessCameraProvider
import androidx.camera.view.PreviewView
import androidx.core.content.ContextCompat
import androidx.lifecycle.MutableLiveData

import com.melterio.bbxwj.R
import com.melterio.bbxwj.main.video.CameraPlayFragment.Path
import com.melterio.bbxwj.mode.manager.getDiskCacheDirectoryBitmap
import com.melterio.bbxwj.mode.manager.getDiskCacheDirectoryVideo
import com.module.lemlin.base.BaseAbstractFragment
import com.module.lemlin.base.BaseApplication
import com.module.lemlin.view.LoadingDialog
import com.tbruyelle.rxpermissions3.RxPermissions
import com.zhihu.matisse.Matisse
import com.zhihu.matisse.MimeType
import com.zhihu.matisse.engine.impl.GlideEngine

import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers
import io.reactivex.rxjava3.core.Flowable
import io.reactivex.rxjava3.disposables.Disposable
import io.reactivex.rxjava3.schedulers.Schedulers
import io.reactivex.rxjava3.subscribers.DisposableSubscriber

import java.io.File
import java.io.FileOutputStream
import java.lang.ref.WeakReference

/**
 * Hosts the CameraX preview and recording screen; each finished recording's file path is handed to
 * onVideoSavedToActivity (a no-op on a fragment the framework recreates), while a picked gallery
 * video goes to VideoEditingActivity.
 */
class CameraScreenFragment(val onVideoSavedToActivity: (path: String) -> Unit = {}) : BaseAbstractFragment() {

    companion object {
        /**
         * The facing toggle compares mCameraSelector against these two instances, so the field
         * only ever holds one of them.
         */
        private val LENS_FACING_BACK = CameraSelector.Builder().requireLensFacing(CameraSelector.LENS_FACING_BACK).build()
        private val LENS_FACING_FRONT = CameraSelector.Builder().requireLensFacing(CameraSelector.LENS_FACING_FRONT).build()

        /**
         * CameraX holds this callback for the whole recording, so it reaches the fragment only
         * through a weak reference and skips delivery if the fragment is gone or no longer added
         * (the screen was left mid-recording).
         */
        private class VideoFileSaver(fragment: CameraScreenFragment) :
            VideoCapture.OnVideoSavedCallback {

            // Every read and write of isSaving goes through this lock.
            private val mLock = Any()
            private var weakReference: WeakReference<CameraScreenFragment>? =
                WeakReference(fragment)
            // Starts with no value, which isSavingNow reads as not saving; observers are updated
            // through postValue on the main thread.
            val isSaving = MutableLiveData<Boolean>()

            // Computed on every read, so each access yields a new timestamped .mp4 name in the
            // video cache directory.
            private val fileVideo: File
                get() = File(
                    getDiskCacheDirectoryVideo(BaseApplication.INSTANCE).path,
                    "video_${System.currentTimeMillis()}.mp4"
                )

            // The path comes from savedUri and is forwarded only when the fragment is still
            // referenced and added.
            override fun onVideoSaved(outputFileResults: VideoCapture.OutputFileResults) {
                weakReference?.get()?.takeIf { it.isAdded }?.let {
                    outputFileResults.savedUri?.path?.let { path ->
                        it.onVideoSavedToActivity.invoke(
                            path
                        )
                    } ?: return
                }
                synchronized(mLock) {
                    isSaving.postValue(false)
                }
            }

            // The toast needs only a live reference, not an added fragment; the saving flag is
            // cleared either way.
            override fun onError(videoCaptureError: Int, message: String, cause: Throwable?) {
                weakReference?.get()?.toast(null, message)
                synchronized(mLock) {
                    isSaving.postValue(false)
                }
            }

            // Builds fresh options, and so a fresh output file, on each access; the record button
            // reads it once per recording.
            val newVideoOutputFileOptions: VideoCapture.OutputFileOptions
                get() {
                    return VideoCapture.OutputFileOptions.Builder(
                        fileVideo
                    ).build()
                }

            fun isSavingNow(): Boolean {
                synchronized(mLock) { return isSaving.value ?: false }
            }

            fun setSaving() {
                synchronized(mLock) { isSaving.postValue(true) }
            }
        }
    }

    private var mCameraProvider: ProcessCameraProvider? = null
    private var mCameraSelector = LENS_FACING_BACK
    private var mCamera: Camera? = null
    private var mUseCases: List<UseCase>? = null
    private var mDisposable: Disposable? = null
    // Created on first use, in initData's observe or on a record tap, and holds only a weak
    // reference back to this fragment.
    private val mVideoFileSaver: VideoFileSaver by lazy {
        VideoFileSaver(this)
    }
    // Recording limit in milliseconds; when the timer runs out, onFinish stops the recording.
    private val millisInFuture = 16000L
    private val countDownInterval: Long = 1000


    // A single timer instance: start() restarts it on each recording, and a manual stop or
    // onDestroyView cancels it.
    private val mCountDownTime: CountDownTimer by lazy {
        object : CountDownTimer(millisInFuture, countDownInterval) {

            /**
             * Stopping makes CameraX call onVideoSaved or onError, which clears the saving flag
             * and restores the controls.
             */
            override fun onFinish() {
                videoCapture?.stopRecording()
            }

            @SuppressLint("SetTextI18n")
            override fun onTick(millisUntilFinished: Long) {
                // millisUntilFinished is the time remaining, so this is the elapsed whole seconds,
                // e.g. 12000 gives (16000 - 12000) / 1000 = 4, shown as "00:04".
                val currentTime = (millisInFuture - millisUntilFinished)/1000
                // Pads one-digit counts to two places, e.g. 4 becomes "04" while 12 stays "12".
                val secondText = if (currentTime.toString().length == 1){
                    "0$currentTime"
                }else{
                    "$currentTime"
                }
                requireView().findViewById<TextView>(R.id.tvCameraDownTime).text ="00:$secondText"
            }
        }
    }


    // Runs with the view already created, since each step looks up views through requireView.
    override fun initView() {
        requireView().findViewById<ImageView>(R.id.ivCameraBack).setOnClickListener {
            requireActivity().finish()
        }
        // Provider setup is asynchronous; until it completes the use-case list is empty and the
        // record tap does nothing.
        initCameraProviderFuture()
        setUpFacingButton()
        setUpRecordButton()
        requireView().findViewById<ImageView>(R.id.ivCameraImage).setOnClickListener {
            // RxPermissions emits true only when both storage permissions are granted.
            RxPermissions(this).request(
                Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.READ_EXTERNAL_STORAGE
            ).subscribe {
                if (!it) {
                    toast(null, "请到设置中开启相关权限")
                } else {
                    // Opens the picker for a single video; the result returns to onActivityResult
                    // under request code 100.
                    Matisse.from(this@CameraScreenFragment)
                        .choose(MimeType.ofVideo())
                        .countable(true)
                        .maxSelectable(1)
                        .imageEngine(GlideEngine())
                        .theme(R.style.Matisse_Zhihu1)
                        .forResult(100)
                }
            }

        }
    }

    override fun initData() {
        // Bound to viewLifecycleOwner, so control updates stop when the view is destroyed.
        mVideoFileSaver.isSaving.observe(viewLifecycleOwner) { isSaving ->
            setControlView(isSaving)
        }
    }


    @SuppressLint("SetTextI18n")
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // 100 matches the request code passed to forResult in initView.
        if (requestCode == 100 && resultCode == Activity.RESULT_OK) {
            val mPathVideo = Matisse.obtainPathResult(data).toMutableList()
            // An empty pick returns before the loading dialog is shown.
            if (mPathVideo.size == 0) {
                return
            }
            LoadingDialog.show(requireContext(), R.layout.dialog_load_style_1)
            // The mapper turns the video path into a PNG frame path, and the combiner pairs the
            // original path (t1) with that frame path (t2) into a Path; the work runs on the IO
            // scheduler and the result is delivered on the main thread.
            mDisposable = Flowable.just(mPathVideo[0]).flatMap<String, Path>({ t ->
                    val retriever = MediaMetadataRetriever()
                    // A path that cannot be opened throws here, and RxPermissions-free Rx routing
                    // sends that exception to onError.
                    retriever.setDataSource(t)
                    val file = File(
                        getDiskCacheDirectoryBitmap(requireContext()).path,
                        "video_${System.currentTimeMillis()}.png"
                    )
                    // With no time argument this returns a representative frame, which may be
                    // null.
                    val bitmap = retriever.frameAtTime
                    retriever.release()
                    if (bitmap == null) {
                        throw Exception("帧图为空！")
                    } else {
                        val fos = FileOutputStream(file)
                        // PNG is lossless, so the quality value 100 has no effect on the output.
                        bitmap.compress(Bitmap.CompressFormat.PNG, 100, fos)
                        fos.flush()
                        fos.close()
                    }
                    return@flatMap Flowable.just(file.path)
                },
                { t1: String, t2: String -> Path(t1, t2) }).subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribeWith(object :
                        DisposableSubscriber<Path>() {
                        override fun onComplete() {}
                        override fun onNext(t: Path) {
                            LoadingDialog.dismiss()
                            // The camera's host activity is finished before the editor is opened,
                            // so the editor replaces it.
                            requireActivity().finish()
                            VideoEditingActivity.openEditing(
                                requireActivity(),
                                t.pathVideo,
                                t.pathBitmap
                            )
                        }

                        override fun onError(t: Throwable) {
                            LoadingDialog.dismiss()
                            // Falls back to a generic message when the exception carries none.
                            toast(null, t.message ?: "未知错误")
                        }
                    })
        }
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // Releases the camera, and stops the countdown and the frame extraction, when the view
        // goes away.
        mCountDownTime.cancel()
        mDisposable?.dispose()
        mCameraProvider?.unbindAll()
    }


    override fun getLayoutResId(): Int {
        return R.layout.fragment_camera_screen
    }

    private fun initCameraProviderFuture() {
        // The listener runs on the main executor, so bindUseCases can touch views, and get() does
        // not block because the future has already completed.
        val cameraProviderFuture = ProcessCameraProvider.getInstance(requireContext())
        cameraProviderFuture.addListener({
            mCameraProvider = cameraProviderFuture.get()
            bindUseCases()
        }, ContextCompat.getMainExecutor(requireContext()))
    }

    // Runs when the provider is ready and on every facing toggle. mUseCases must be replaced
    // before bindSurfaceProvider, because the preview getter reads it to find the new Preview.
    private fun bindUseCases() {
        mCameraProvider?.unbindAll()
        mUseCases = buildUseCases()
        bindToLifecycleSafely(mUseCases!!)
        bindSurfaceProvider()
    }

    private fun bindToLifecycleSafely(useCases: List<UseCase>): Camera? {
        // A 720:1280 portrait viewport with FILL_END, applied to the whole group so the preview
        // and the recording share one crop.
        val viewPort: ViewPort =  ViewPort.Builder(
            Rational(720, 1280), Surface.ROTATION_0
        ).setScaleType(ViewPort.FILL_END).build()
        val builder: UseCaseGroup.Builder =UseCaseGroup.Builder()
        for (uc: UseCase in useCases) {
            builder.addUseCase(uc)
        }
        builder.setViewPort(viewPort)
        // Stays null if the provider has not arrived yet.
        mCamera  = mCameraProvider?.bindToLifecycle(this@CameraScreenFragment, mCameraSelector, builder.build())
        return mCamera
    }

    private fun buildUseCases(): MutableList<UseCase> {
        val useCases: MutableList<UseCase> = ArrayList()
        // The rotation falls back to ROTATION_0 while the PreviewView has no display.
        val preview =  Preview.Builder().setTargetAspectRatio(AspectRatio.RATIO_16_9).setTargetRotation(
            requireView().findViewById<PreviewView>(R.id.pvCameraPreview).display?.rotation ?: Surface.ROTATION_0
        ).build()
        useCases.add(preview)
        // The bit rate is 3 * 1024 * 1024 = 3,145,728 bits per second, at 25 frames per second.
        val videoCapture = VideoCapture.Builder().setTargetAspectRatio(AspectRatio.RATIO_16_9).setTargetRotation(
            requireView().findViewById<PreviewView>(R.id.pvCameraPreview).display?.rotation ?: Surface.ROTATION_0
        ).setBitRate(3 * 1024 * 1024).setVideoFrameRate(25).build()
        useCases.add(videoCapture)
        return useCases
    }

    private fun bindSurfaceProvider() {
        // Before any use cases are built, preview is null and nothing is attached.
        preview?.setSurfaceProvider(requireView().findViewById<PreviewView>(R.id.pvCameraPreview).surfaceProvider)

    }

    private fun setUpFacingButton() {
        requireView().findViewById<ImageView>(R.id.ivCameraFacing).setOnClickListener{
            // Toggling cannot happen mid-recording, because setControlView hides this button while
            // saving.
            if (mCameraSelector == LENS_FACING_BACK) {
                mCameraSelector = LENS_FACING_FRONT
            } else if (mCameraSelector == LENS_FACING_FRONT) {
                mCameraSelector = LENS_FACING_BACK
            }
            bindUseCases()
        }
    }

    private fun setUpRecordButton() {

        requireView().findViewById<ImageView>(R.id.ivCameraShoot).setOnClickListener{
            // Before the provider is ready videoCapture is null, and the tap starts nothing.
            if (!mVideoFileSaver.isSavingNow() && videoCapture != null) {
                // Saver callbacks arrive on the main executor.
                videoCapture?.startRecording(
                    mVideoFileSaver.newVideoOutputFileOptions,
                    ContextCompat.getMainExecutor(requireContext()),
                    mVideoFileSaver
                )
                // Posting true hides the facing and gallery buttons and resets the time label
                // through the observer.
                mVideoFileSaver.setSaving()
                mCountDownTime.start()
            } else if (mVideoFileSaver.isSavingNow()) {
                mCountDownTime.cancel()
                videoCapture?.stopRecording()
            }
        }
    }

    // Recording shows the ic_record_start icon, hides the facing and gallery buttons and shows
    // "00:00". Idle shows ic_record_stop and the prompt text.
    private fun setControlView(isSaving: Boolean) {
        requireView().findViewById<ImageView>(R.id.ivCameraShoot).setImageResource(
            if (isSaving) R.drawable.ic_record_start else R.drawable.ic_record_stop
        )
        requireView().findViewById<ImageView>(R.id.ivCameraFacing).visibility = if (isSaving) View.GONE else View.VISIBLE
        requireView().findViewById<ImageView>(R.id.ivCameraImage).visibility = if (isSaving) View.GONE else View.VISIBLE
        requireView().findViewById<TextView>(R.id.tvCameraDownTime).text = if (isSaving) "00:00" else "点击录像"
    }



    // Resolved from mUseCases on each access, so after a rebind it returns the new instance.
    private val preview: Preview?
        private get() = findUseCase(Preview::class.java)

    private val videoCapture: VideoCapture?
        private get() = findUseCase(VideoCapture::class.java)

    // Returns the first element that is an instance of the class; in the two-element list each
    // class matches exactly one entry, and a null list gives null.
    private fun <T : UseCase?> findUseCase(useCaseSubclass: Class<T>): T? {
        if (mUseCases != null) {
            for (useCase: UseCase? in mUseCases!!) {
                if (useCaseSubclass.isInstance(useCase)) {
                    return useCaseSubclass.cast(useCase)
                }
            }
        }
        return null
    }

    // Null until bindToLifecycle has produced a camera.
    private val cameraInfo: CameraInfo?
        private get() {
            return if (mCamera == null) {
                null
            } else mCamera!!.cameraInfo
        }

    // Null until bindToLifecycle has produced a camera.
    private val cameraControl: CameraControl?
        private get() {
            return if (mCamera == null) {
                null
            } else mCamera!!.cameraControl
        }
}
