// Plain stand-in for CameraX's androidx.camera.lifecycle.ProcessCameraProvider (the old CameraX API
// the app is written for is not served, and there is no camera device here). It binds use cases to
// a simulated camera for a lifecycle and unbinds them on unbindAll() or when that lifecycle ends;
// a VideoCapture records only while bound.
package androidx.camera.lifecycle

import android.content.Context
import androidx.camera.core.Camera
import androidx.camera.core.CameraControl
import androidx.camera.core.CameraInfo
import androidx.camera.core.CameraSelector
import androidx.camera.core.UseCase
import androidx.camera.core.UseCaseGroup
import androidx.camera.core.VideoCapture
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner
import java.util.concurrent.Executor

class ProcessCameraProvider private constructor() {

    private val bound = mutableListOf<UseCase>()

    private class SimulatedCamera(override val lensFacing: Int?) : Camera, CameraInfo, CameraControl {
        override val cameraInfo: CameraInfo get() = this
        override val cameraControl: CameraControl get() = this
    }

    fun bindToLifecycle(lifecycleOwner: LifecycleOwner, cameraSelector: CameraSelector, useCaseGroup: UseCaseGroup): Camera {
        check(lifecycleOwner.lifecycle.currentState != Lifecycle.State.DESTROYED) { "Lifecycle is destroyed" }
        val camera = SimulatedCamera(cameraSelector.lensFacing)
        val useCases = useCaseGroup.useCases
        useCases.forEach { it.boundCamera = camera }
        bound.addAll(useCases)
        lifecycleOwner.lifecycle.addObserver(object : LifecycleEventObserver {
            override fun onStateChanged(source: LifecycleOwner, event: Lifecycle.Event) {
                if (event == Lifecycle.Event.ON_DESTROY) unbind(useCases.filter { it.boundCamera === camera })
            }
        })
        return camera
    }

    fun unbindAll() = unbind(bound.toList())

    private fun unbind(useCases: List<UseCase>) {
        useCases.forEach {
            if (it is VideoCapture) it.stopRecording()
            it.boundCamera = null
        }
        bound.removeAll(useCases)
    }

    /** The provider, already available; listeners run on their executor. */
    class InstanceFuture internal constructor(private val provider: ProcessCameraProvider) {
        fun addListener(listener: Runnable, executor: Executor) = executor.execute(listener)

        fun get(): ProcessCameraProvider = provider
    }

    companion object {
        private val INSTANCE = ProcessCameraProvider()

        @JvmStatic
        fun getInstance(context: Context): InstanceFuture = InstanceFuture(INSTANCE)
    }
}
