/*
 * Hosts a two-step recording flow in one container, flCameraPreview. initView adds
 * CameraScreenFragment without a back stack entry. When that fragment's callback receives a video
 * path, CameraPlayFragment is added on top with a back stack entry, so Back removes the preview
 * and shows the camera screen again. The status bar is set up in black.
 */
package com.melterio.bbxwj.main.video

import android.app.Activity
import android.content.Intent

import androidx.cardview.widget.CardView
import androidx.fragment.app.Fragment

import com.melterio.bbxwj.R
import com.module.lemlin.base.BaseAbstractActivity

class CameraActivity : BaseAbstractActivity() {
    companion object {
        fun open(activity: Activity) {
            activity.startActivity(Intent(activity, CameraActivity::class.java))
        }
    }

    override fun stateBar(): StatusBar = StatusBar(
        false,
        R.color.colorBlack,
        R.color.colorBlack,
        findViewById<CardView>(R.id.mCardView)
    )

    override fun initView() {
        supportFragmentManager(CameraScreenFragment { pathVideo ->
            supportFragmentManager(CameraPlayFragment.newInstance(pathVideo))
        }, false)
    }

    private fun supportFragmentManager(fragment: Fragment, isToBackStack: Boolean = true) {
        supportFragmentManager.beginTransaction().apply {
            // Both branches use add, so the earlier fragment stays in the container underneath.
            // Only entries added to the back stack are removed by Back.
            if (isToBackStack) {
                add(R.id.flCameraPreview, fragment)
                addToBackStack(null)
            } else {
                add(R.id.flCameraPreview, fragment)
            }
        }.commit()
    }

    override fun getLayoutResId(): Int = R.layout.activity_camera_preview
}
