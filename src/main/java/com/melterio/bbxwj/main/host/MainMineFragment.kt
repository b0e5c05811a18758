/*
 * Shows the current user's profile in the mine tab. initView moves the top bar below the status
 * bar. initData builds a User from the logged-in account, or a placeholder with id 0 and an empty
 * avatar when nobody is logged in, and puts a UserInfoFragment for it in the body. A login-success
 * event reruns initData, so the body switches to the new account.
 */
package com.melterio.bbxwj.main.host

import android.widget.FrameLayout
import com.blankj.utilcode.util.BarUtils
import com.blankj.utilcode.util.FragmentUtils
import com.melterio.bbxwj.R
import com.melterio.bbxwj.app.RZApplication
import com.melterio.bbxwj.entity.User
import com.melterio.bbxwj.main.mine.UserInfoFragment
import com.module.lemlin.base.BaseAbstractFragment
import com.module.lemlin.view.LoginAuthPopup

class MainMineFragment : BaseAbstractFragment() {
    companion object {
        fun newInstance(): MainMineFragment = MainMineFragment()
    }

    override fun initView() {
        requireView().findViewById<FrameLayout>(R.id.flMainMineBar).let {
            BarUtils.addMarginTopEqualStatusBarHeight(it)
        }
    }

    override fun initData() {
        val me = RZApplication.userInfoMe()
        val user = if (me == null) {
            User(0, "", "个人简介", "未登录", User.Who.USER_ME)
        } else {
            User(me.id, me.avatar, me.introduction, me.nickname, User.Who.USER_ME)
        }
        // Replacing rather than adding means a rerun after login swaps the profile instead of
        // stacking a second one.
        FragmentUtils.replace(childFragmentManager, UserInfoFragment.newInstance(user), R.id.flMainMineBody)
    }

    override fun onEventMainThread(any: Any) {
        if (any !is LoginAuthPopup.Action) return
        when (any) {
            LoginAuthPopup.Action.ACTION_LOGIN_SUCCESS -> initData()
            else -> {
            }
        }
    }

    override fun getLayoutResId(): Int = R.layout.fragment_main_mine
}
