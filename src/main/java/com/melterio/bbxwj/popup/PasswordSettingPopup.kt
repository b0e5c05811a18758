/*
 * Shows a popup where the user requests a verification code for the phone number shown and then
 * enters that code plus a new password twice. Three text-change streams are combined so the
 * confirm button is enabled only while all three fields are non-empty, and the confirm click then
 * checks password length and equality before handing the values to onConfirm. Asking for a code
 * calls onGetCode, and the caller is expected to call startCodeDownTime to lock the button for a
 * 60-second countdown. Showing the popup resets the fields and the button, and dismissing it
 * cancels any running countdown.
 */
package com.melterio.bbxwj.popup

import android.content.Context
import android.view.View
import android.view.animation.Animation
import android.view.animation.TranslateAnimation
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.TextView

import com.blankj.utilcode.util.BarUtils
import com.blankj.utilcode.util.ToastUtils
import com.melterio.bbxwj.R
import com.jakewharton.rxbinding2.widget.RxTextView

import io.reactivex.Flowable
import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.functions.Function3

import java.util.concurrent.TimeUnit

import razerdp.basepopup.BasePopupWindow

/**
 * 密码设置弹窗
 */

class PasswordSettingPopup(context: Context, val onGetCode: (phone: String) -> Unit, val onConfirm: (codeVerify: String, password: String, passwordSure: String) -> Unit) : BasePopupWindow(context) {

    init {
        setOverlayNavigationBar(false)
        setAdjustInputMethod(false)
        setContentView(onCreateContentView())
    }

    private val dispose = CompositeDisposable()

    /**
     * Inflates the layout that init passes to setContentView.
     */
    fun onCreateContentView(): View =
            createPopupById(R.layout.popup_password_setting)

    override fun onViewCreated(contentView: View) {
        super.onViewCreated(contentView)
        // Pushes the top bar down by the status bar height, so it is not drawn under the status
        // bar.
        BarUtils.addMarginTopEqualStatusBarHeight(contentView.findViewById<FrameLayout>(R.id.flPwdSettingBar))
        val codeObservable = RxTextView.textChanges(contentView.findViewById<EditText>(R.id.etPwdSettingCodeVerify))
        val passwordObservable = RxTextView.textChanges(contentView.findViewById<EditText>(R.id.etPwdSettingPassword))
        val passwordSureObservable = RxTextView.textChanges(contentView.findViewById<EditText>(R.id.etPwdSettingPasswordSure))
        // RxBinding's textChanges emits the current text on subscribe, so the confirm button's
        // state is set as soon as this subscribes, before any typing; an empty field gives false.
        Observable.combineLatest(codeObservable, passwordObservable, passwordSureObservable, Function3<CharSequence, CharSequence, CharSequence, Boolean> {
            t1, t2, t3 -> t1.isNotEmpty() && t2.isNotEmpty() && t3.isNotEmpty()
        }).subscribe {
            contentView.findViewById<TextView>(R.id.tvPwdSettingConfirm).isEnabled = it
        }

        contentView.findViewById<TextView>(R.id.tvPwdSettingCodeGet).setOnClickListener {
            // The phone is read from the TextView filled by setPhone, so setPhone must be called
            // before this click can pass the empty check.
            val phone = contentView.findViewById<TextView>(R.id.tvPwdSettingPhone).text.toString()
            if (phone.isEmpty()) {
                ToastUtils.showShort("手机号为空！请检查相关代码！")
            } else {
                onGetCode(phone)
            }
        }

        contentView.findViewById<TextView>(R.id.tvPwdSettingConfirm).setOnClickListener {
            val codeVerify = contentView.findViewById<EditText>(R.id.etPwdSettingCodeVerify).text.toString()
            val password = contentView.findViewById<EditText>(R.id.etPwdSettingPassword).text.toString()
            val passwordSure = contentView.findViewById<EditText>(R.id.etPwdSettingPasswordSure).text.toString()
            // Only length and equality are checked here: "12345" stops at the first toast, and
            // "123456" with "123457" stops at the second; the code field was already required to
            // be non-empty by the enable rule above.
            if (password.length != 6) {
                ToastUtils.showShort("请输入6位数字密码！")
            } else if (password != passwordSure) {
                ToastUtils.showShort("确认密码错误！")
            } else {
                onConfirm(codeVerify, password, passwordSure)
            }
        }
    }

    override fun onCreateShowAnimation(w: Int, h: Int): Animation {
        // Slides the content up from one parent height below its place (Y from 1.0 to 0.0) over
        // 300 ms.
        val animation = TranslateAnimation(Animation.RELATIVE_TO_PARENT, 0.0f,
                Animation.RELATIVE_TO_PARENT, 0.0f, Animation.RELATIVE_TO_PARENT,
                1.0f, Animation.RELATIVE_TO_PARENT, 0.0f)
        animation.duration = 300
        return animation
    }

    override fun onCreateDismissAnimation(): Animation {
        // The reverse of the show animation: slides down from its place to one parent height
        // below.
        val animation = TranslateAnimation(Animation.RELATIVE_TO_PARENT, 0.0f,
                Animation.RELATIVE_TO_PARENT, 0.0f, Animation.RELATIVE_TO_PARENT,
                0.0f, Animation.RELATIVE_TO_PARENT, 1.0f)
        animation.duration = 300
        return animation
    }

    /**
     * Returns this so the setters can be chained before showing.
     */
    fun setTitle(title: String): PasswordSettingPopup {
        contentView.findViewById<TextView>(R.id.tvPwdSettingTitle).text = title
        return this
    }

    fun setPhone(phone: String?): PasswordSettingPopup {
        contentView.findViewById<TextView>(R.id.tvPwdSettingPhone).text = phone
        return this
    }

    fun startCodeDownTime() {
        // Emits 1 to 60, the first at once and then once a second, so the label counts from 59
        // down to 0. The button stays disabled from subscribe until completion restores its text
        // and re-enables it. Each call adds another timer to dispose.
        val disposable = Flowable.intervalRange(1, 60, 0, 1, TimeUnit.SECONDS).observeOn(AndroidSchedulers.mainThread())
                .doOnNext { t -> contentView.findViewById<TextView>(R.id.tvPwdSettingCodeGet).text = "剩余${60 - t}秒" }
                .doOnSubscribe { contentView.findViewById<TextView>(R.id.tvPwdSettingCodeGet).isEnabled = false }
                .doOnComplete {
                    contentView.findViewById<TextView>(R.id.tvPwdSettingCodeGet).run {
                        text = "获取验证码"
                        isEnabled = true
                    }
                }.subscribe()
        dispose.add(disposable)
    }

    fun stopCodeDownTime() {
        // Clearing disposes the timer without running doOnComplete, so the button keeps its
        // countdown text and disabled state until showPopupWindow resets them.
        dispose.clear()
    }

    override fun showPopupWindow() {
        super.showPopupWindow()
        // Clearing the fields also pushes empty text through combineLatest, which disables confirm again.
        contentView.findViewById<EditText>(R.id.etPwdSettingCodeVerify).setText(null)
        contentView.findViewById<EditText>(R.id.etPwdSettingPassword).setText(null)
        contentView.findViewById<EditText>(R.id.etPwdSettingPasswordSure).setText(null)
        // Restores the get-code button, because a countdown stopped by dismiss leaves it disabled.
        contentView.findViewById<TextView>(R.id.tvPwdSettingCodeGet).text = "获取验证码"
        contentView.findViewById<TextView>(R.id.tvPwdSettingCodeGet).isEnabled = true
    }

    override fun dismiss() {
        super.dismiss()
        // Stops the countdown so it does not keep updating the button while the popup is hidden.
        stopCodeDownTime()
    }


}
