/*
 * Shows a user's profile by placing a UserInfoFragment into the page body below a title bar with a
 * back button. open stores the User in the intent, and initView reads it back with
 * getSerializableExtra and a safe cast before building the fragment.
 */
package com.melterio.bbxwj.main.host.side

import android.app.Activity
import android.content.Intent
import android.widget.FrameLayout
import android.widget.ImageView

import com.blankj.utilcode.util.FragmentUtils
import com.melterio.bbxwj.R
import com.melterio.bbxwj.entity.User
import com.melterio.bbxwj.main.mine.UserInfoFragment
import com.module.lemlin.base.BaseAbstractActivity

class MainUserInfoActivity : BaseAbstractActivity() {

    companion object {
        /**
         * 用户信息
         */
        private const val EXTRA_NAME_USER_INFO = "EXTRA_NAME_USER_INFO"

        /**
         * 打开
         */
        fun open(activity: Activity, user: User) {
            val intent = Intent(activity, MainUserInfoActivity::class.java)
            // The User must round-trip through getSerializableExtra in initView, or the page body
            // stays empty.
            intent.putExtra(EXTRA_NAME_USER_INFO, user)
            activity.startActivity(intent)
        }
    }

    /**
     * 修改标题栏样式
     */
    override fun stateBar(): StatusBar {
        return StatusBar(view = findViewById<FrameLayout>(R.id.flUserInfoBar))
    }

    /**
     * 初始化View，页面只初始化一次
     */
    override fun initView() {
        // 用户信息
        val user: User? = intent?.getSerializableExtra(EXTRA_NAME_USER_INFO) as? User
        // If the extra is missing or is not a User, no fragment is added, but the back button is
        // still wired below.
        user?.let {
            // 用户信息页
            val fragment = UserInfoFragment.newInstance(it)
            FragmentUtils.add(supportFragmentManager, fragment, R.id.flUserInfoBody)
        }
        // 标题栏点击返回
        findViewById<ImageView>(R.id.ivUserInfoBack).setOnClickListener {
            finish()
        }
    }

    override fun getLayoutResId(): Int {
        // This layout has to provide flUserInfoBar, flUserInfoBody and ivUserInfoBack.
        return R.layout.activity_info_user
    }

}
