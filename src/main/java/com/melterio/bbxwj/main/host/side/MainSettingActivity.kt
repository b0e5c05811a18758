/*
 * The settings screen. The back icon closes it, two rows open rich-text pages for the user
 * agreement and the privacy policy by title and key, and the bind row opens AccessActivity in bind
 * mode. Logout removes the stored token and cached user, cancels the web socket, and starts
 * MainActivity as the only activity of a new task.
 */
package com.melterio.bbxwj.main.host.side

import android.app.Activity
import android.content.Intent
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView
import com.blankj.utilcode.util.SPStaticUtils
import com.melterio.bbxwj.R
import com.melterio.bbxwj.app.TOKEN
import com.melterio.bbxwj.app.USER_INFO_ME
import com.melterio.bbxwj.main.access.AccessActivity
import com.melterio.bbxwj.main.host.MainActivity
import com.melterio.bbxwj.util.HttpWebSocketUtils
import com.module.lemlin.base.BaseAbstractActivity

/**
 * 设置
 */
class MainSettingActivity : BaseAbstractActivity() {

    companion object {
        /**
         * This needs only a starting activity and passes no extras.
         */
        fun open(activity: Activity) {
            activity.startActivity(Intent(activity, MainSettingActivity::class.java))
        }
    }

    override fun getLayoutResId(): Int = R.layout.activity_main_setting

    override fun stateBar(): StatusBar =
        StatusBar(true, R.color.colorWhite, view = findViewById<FrameLayout>(R.id.flSettingBar))

    override fun initView() {
        findViewById<ImageView>(R.id.ivSettingBack).setOnClickListener { finish() }
        findViewById<TextView>(R.id.tvSettingAgreement).setOnClickListener {
            MainRichTextActivity.open(this, "用户协议", "user_agreement_text")
        }
        findViewById<TextView>(R.id.tvSettingPrivacy).setOnClickListener {
            MainRichTextActivity.open(this, "隐私政策", "privacy_policy_text")
        }
        findViewById<TextView>(R.id.tvSettingBind).setOnClickListener {
            AccessActivity.open(this, isBind = true)
        }
        findViewById<TextView>(R.id.tvSettingLogout).setOnClickListener {
            // Both preference entries are removed before MainActivity is started, so the new main
            // screen starts without stored login data.
            SPStaticUtils.remove(TOKEN)
            SPStaticUtils.remove(USER_INFO_ME)
            // The shared web socket is cancelled together with the stored login.
            HttpWebSocketUtils.instance().cancel()
            // A fresh main screen: the Msg and Mine pages need the token that is gone now.
            startActivity(Intent(this, MainActivity::class.java)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK))
            // CLEAR_TASK already removes the old task's activities, and finish() ends this one
            // explicitly as well.
            finish()
        }
    }
}
