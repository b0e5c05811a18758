// Plain stand-in for CameraX's androidx.camera.view.PreviewView (the old CameraX API is not served,
// and there is no camera device here): the view a Preview would draw camera frames into. It shows a
// plain dark area.
package androidx.camera.view

import android.content.Context
import android.graphics.Color
import android.util.AttributeSet
import android.widget.FrameLayout
import androidx.camera.core.Preview

class PreviewView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : FrameLayout(context, attrs) {
    init {
        setBackgroundColor(Color.DKGRAY)
    }

    val surfaceProvider: Preview.SurfaceProvider = Preview.SurfaceProvider { }
}
