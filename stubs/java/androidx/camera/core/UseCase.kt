// Plain stand-in for CameraX's use-case types (androidx.camera.core: UseCase, AspectRatio,
// UseCaseGroup, ViewPort, CameraSelector, Camera, CameraInfo, CameraControl, Preview; the old
// CameraX API the app is written for is not served, and there is no camera device here). A use
// case knows whether it is bound to a camera; nothing here touches a device.
package androidx.camera.core

import android.util.Rational

abstract class UseCase {
    /** The camera this use case is bound to, or null. Set by ProcessCameraProvider. */
    internal var boundCamera: Camera? = null
}

object AspectRatio {
    const val RATIO_4_3 = 0
    const val RATIO_16_9 = 1
}

class UseCaseGroup private constructor(val useCases: List<UseCase>, val viewPort: ViewPort?) {
    class Builder {
        private val useCases = mutableListOf<UseCase>()
        private var viewPort: ViewPort? = null

        fun addUseCase(useCase: UseCase) = apply { useCases.add(useCase) }

        fun setViewPort(viewPort: ViewPort) = apply { this.viewPort = viewPort }

        fun build() = UseCaseGroup(useCases.toList(), viewPort)
    }
}

class ViewPort private constructor(val aspectRatio: Rational, val rotation: Int, val scaleType: Int) {
    class Builder(private val aspectRatio: Rational, private val rotation: Int) {
        private var scaleType = FILL_CENTER

        fun setScaleType(scaleType: Int) = apply { this.scaleType = scaleType }

        fun build() = ViewPort(aspectRatio, rotation, scaleType)
    }

    companion object {
        const val FILL_CENTER = 1
        const val FILL_END = 2
    }
}

class CameraSelector private constructor(val lensFacing: Int?) {
    class Builder {
        private var lensFacing: Int? = null

        fun requireLensFacing(lensFacing: Int) = apply { this.lensFacing = lensFacing }

        fun build() = CameraSelector(lensFacing)
    }

    companion object {
        const val LENS_FACING_FRONT = 0
        const val LENS_FACING_BACK = 1
    }
}

interface CameraInfo {
    val lensFacing: Int?
}

interface CameraControl

interface Camera {
    val cameraInfo: CameraInfo
    val cameraControl: CameraControl
}

class Preview private constructor(val targetAspectRatio: Int, val targetRotation: Int) : UseCase() {
    /** Where the preview frames would go (PreviewView.surfaceProvider). */
    fun interface SurfaceProvider {
        fun onSurfaceRequested(preview: Preview)
    }

    private var provider: SurfaceProvider? = null

    fun setSurfaceProvider(surfaceProvider: SurfaceProvider?) {
        provider = surfaceProvider
        surfaceProvider?.onSurfaceRequested(this)
    }

    class Builder {
        private var aspectRatio = AspectRatio.RATIO_4_3
        private var rotation = 0

        fun setTargetAspectRatio(aspectRatio: Int) = apply { this.aspectRatio = aspectRatio }

        fun setTargetRotation(rotation: Int) = apply { this.rotation = rotation }

        fun build() = Preview(aspectRatio, rotation)
    }
}
