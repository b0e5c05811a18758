/*
 * A full-screen popup that asks for the private draft box's access password. Back presses and
 * outside taps are ignored, so it can be left only through its own controls. The back icon calls
 * onExit, "forgot" calls onForgot, and confirm passes the typed text to onInterim when it is 6
 * characters long. It slides up from the bottom on show and back down on dismiss, 300ms each way.
 * Each showing starts with an empty input.
 */
package com.melterio.bbxwj.popup

import android.content.Context
import android.view.View
import android.view.animation.Animation
import android.view.animation.TranslateAnimation
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView

import com.blankj.utilcode.util.BarUtils
import com.blankj.utilcode.util.ToastUtils
import com.melterio.bbxwj.R

import razerdp.basepopup.BasePopupWindow

/**
 * 访问密码验证弹窗
 */
class PasswordVerifyPopup(
    context: Context,
    val onForgot: () -> Unit,
    val onInterim: (password: String) -> Unit,
    val onExit: () -> Unit
) : BasePopupWindow(context) {

    init {
        setOverlayNavigationBar(false)
        setAdjustInputMethod(false)
        // Leaving goes through the exit control only, which closes the screen behind.
        setBackPressEnable(false)
        setOutSideDismiss(false)
        setContentView(onCreateContentView())
    }

    fun onCreateContentView(): View = createPopupById(R.layout.popup_password_verify)

    override fun onViewCreated(contentView: View) {
        super.onViewCreated(contentView)
        // The top bar gets a margin equal to the status bar height, so it sits below the status
        // bar.
        BarUtils.addMarginTopEqualStatusBarHeight(contentView.findViewById<FrameLayout>(R.id.flPwdVerifyBar))
        contentView.findViewById<ImageView>(R.id.ivPwdVerifyBack).setOnClickListener { onExit() }
        contentView.findViewById<TextView>(R.id.tvPwdVerifyForgot).setOnClickListener { onForgot() }
        contentView.findViewById<TextView>(R.id.tvPwdVerifyConfirm).setOnClickListener {
            // The input is read at click time, so it holds whatever is typed when confirm is
            // pressed.
            val password = contentView.findViewById<EditText>(R.id.etPwdVerifyPassword).text.toString()
            // The same rule as the setting popup: exactly 6 digits.
            if (password.length != 6) {
                ToastUtils.showShort("请输入6位数字密码！")
            } else {
                onInterim(password)
            }
        }
    }

    override fun onCreateShowAnimation(w: Int, h: Int): Animation {
        // Y goes from 1.0 of the parent's height to 0, so the popup rises from just below the
        // bottom edge into place.
        val animation = TranslateAnimation(Animation.RELATIVE_TO_PARENT, 0.0f,
                Animation.RELATIVE_TO_PARENT, 0.0f, Animation.RELATIVE_TO_PARENT,
                1.0f, Animation.RELATIVE_TO_PARENT, 0.0f)
        animation.duration = 300
        return animation
    }

    override fun onCreateDismissAnimation(): Animation {
        // This is the reverse of the show animation, moving from its place to one parent height
        // down.
        val animation = TranslateAnimation(Animation.RELATIVE_TO_PARENT, 0.0f,
                Animation.RELATIVE_TO_PARENT, 0.0f, Animation.RELATIVE_TO_PARENT,
                0.0f, Animation.RELATIVE_TO_PARENT, 1.0f)
        animation.duration = 300
        return animation
    }

    override fun showPopupWindow() {
        super.showPopupWindow()
        // Clearing the field on each show keeps a rejected password from staying in the box.
        contentView.findViewById<EditText>(R.id.etPwdVerifyPassword).setText(null)
    }

}
