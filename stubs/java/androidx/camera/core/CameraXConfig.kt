// Plain stand-in for CameraX's androidx.camera.core.CameraXConfig (the app is written for the old
// CameraX video API, which the served CameraX releases no longer have, and there is no camera
// device here): the configuration an Application hands to CameraX through its Provider.
package androidx.camera.core

class CameraXConfig internal constructor(val implementation: String) {
    interface Provider {
        fun getCameraXConfig(): CameraXConfig
    }

    companion object {
        /** Built by androidx.camera.camera2.Camera2Config.defaultConfig(). */
        @JvmStatic
        fun of(implementation: String) = CameraXConfig(implementation)
    }
}
