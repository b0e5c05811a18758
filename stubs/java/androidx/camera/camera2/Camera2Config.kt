// Plain stand-in for CameraX's androidx.camera.camera2.Camera2Config (the old CameraX API is not
// served, and there is no camera device here): the default CameraX configuration.
package androidx.camera.camera2

import androidx.camera.core.CameraXConfig

object Camera2Config {
    @JvmStatic
    fun defaultConfig(): CameraXConfig = CameraXConfig.of("camera2")
}
