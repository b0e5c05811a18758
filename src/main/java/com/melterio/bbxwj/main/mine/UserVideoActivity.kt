/*
 * Shows a full-screen list of a user's videos. open passes a user id and a start position through
 * the intent. initView reads them back and adds a VideoUserFragment in VIDEO_LIST mode to the body
 * frame. The back image finishes the activity.
 */
package com.melterio.bbxwj.main.mine

import android.app.Activity
import android.content.Intent
import android.widget.FrameLayout
import android.widget.ImageView

import com.blankj.utilcode.util.FragmentUtils
import com.melterio.bbxwj.R
import com.melterio.bbxwj.main.video.base.VideoUserFragment
import com.module.lemlin.base.BaseAbstractActivity

class UserVideoActivity : BaseAbstractActivity() {

    override fun getLayoutResId(): Int {
        return R.layout.activity_user_video
    }

    override fun stateBar(): StatusBar {
        return StatusBar(false, view = findViewById<FrameLayout>(R.id.flUserVideoBar))
    }

    override fun initView() {
        // A missing intent or extra falls back to 0 for both the user id and the position.
        val userId = intent?.getIntExtra(EXTRA_KEY_USER_ID, 0) ?: 0
        val position = intent?.getIntExtra(EXTRA_KEY_POSITION, 0) ?: 0
        // The fragment goes into flUserVideoBody, and the position is handed to it unchanged as
        // its starting point.
        FragmentUtils.add(supportFragmentManager, VideoUserFragment.newInstance(userId, position, UserVideoFragment.VIDEO_LIST), R.id.flUserVideoBody)
        findViewById<ImageView>(R.id.ivUserVideoBack).setOnClickListener {
            finish()
        }
    }

    companion object {
        private const val EXTRA_KEY_USER_ID = "EXTRA_KEY_USER_ID"
        private const val EXTRA_KEY_POSITION = "EXTRA_KEY_POSITION"

        fun open(
            activity: Activity,
            userId: Int,
            position: Int,
        ) {
            val intent = Intent(activity, UserVideoActivity::class.java)
            intent.putExtra(EXTRA_KEY_USER_ID, userId)
            intent.putExtra(EXTRA_KEY_POSITION, position)
            activity.startActivity(intent)
        }
    }
}
