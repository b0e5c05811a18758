/*
 * Hosts a sign-in flow whose fragments swap inside one container, and blocks the flow until the
 * user accepts a stored agreement flag. The activity opens on either a login or a bind fragment
 * and keeps a MotionLayout in its start state only while the login fragment is showing. It relays
 * SMS-code requests to AccessViewModel. Two LiveData observers then react: the SMS result opens or
 * restarts a code-entry fragment, and the profile result closes the activity. The agreement flag
 * is read in several places and written only through the checkbox listener.
 */
package com.melterio.bbxwj.main.access

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.text.Spannable
import android.text.SpannableString
import android.text.TextPaint
import android.text.method.LinkMovementMethod
import android.text.style.ClickableSpan
import android.view.View
import android.widget.CheckBox
import android.widget.TextView

import androidx.constraintlayout.motion.widget.MotionLayout
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProvider

import com.blankj.utilcode.util.ActivityUtils
import com.blankj.utilcode.util.ColorUtils
import com.blankj.utilcode.util.SPStaticUtils
import com.melterio.bbxwj.R
import com.melterio.bbxwj.entity.UserMeResponse
import com.melterio.bbxwj.entity.UserSmsResponse
import com.melterio.bbxwj.main.host.side.MainRichTextActivity
import com.melterio.bbxwj.mode.vm.AccessViewModel
import com.module.lemlin.base.BaseApplication
import com.module.lemlin.mode.ViewModeActivity
import com.module.lemlin.rxhttp.HttpServiceResponse
import com.module.lemlin.rxhttp.Status
import com.module.lemlin.rxhttp.getCode
import com.module.lemlin.rxhttp.getMsg
import com.module.lemlin.view.DialogHintPopup
import com.module.lemlin.view.LoadingDialog

class AccessActivity : ViewModeActivity<AccessViewModel>() {

    /**
     * Registered recursively in initView, so nested child fragments fire these hooks too. Each
     * hook checks the current state first, so it only animates from the opposite end.
     */
    private val fragmentLifecycleCallbacks = object : FragmentManager.FragmentLifecycleCallbacks() {
        override fun onFragmentResumed(fm: FragmentManager, f: Fragment) {
            super.onFragmentResumed(fm, f)
            if (f is LoginFragment) {
                if (findViewById<MotionLayout>(R.id.motionLayout).currentState == R.id.end) {
                    findViewById<MotionLayout>(R.id.motionLayout).transitionToStart()
                }
            }
        }

        override fun onFragmentCreated(fm: FragmentManager, f: Fragment, savedInstanceState: Bundle?) {
            super.onFragmentCreated(fm, f, savedInstanceState)
            if (f !is LoginFragment) {
                if (findViewById<MotionLayout>(R.id.motionLayout).currentState == R.id.start) {
                    findViewById<MotionLayout>(R.id.motionLayout).transitionToEnd()
                }
            }
        }
    }

    companion object {
        private const val SPS_USER_AGREE = "SPS_USER_AGREE"
        private const val EXTRA_NAME_BIND = "EXTRA_NAME_BIND"

        /** isBind opens the screen on BindFragment (binding a mobile) instead of LoginFragment. */
        fun open(activity: Activity, isBind: Boolean = false) {
            activity.startActivity(Intent(activity, AccessActivity::class.java).putExtra(EXTRA_NAME_BIND, isBind))
        }
    }


    override fun getLayoutResId(): Int {
        return R.layout.activity_access_2
    }

    override fun viewModel(): AccessViewModel {
        // Uses the application-backed factory, so the ViewModel is scoped to this activity and
        // survives configuration changes.
        return ViewModelProvider(this, ViewModelProvider.AndroidViewModelFactory(BaseApplication.INSTANCE))[AccessViewModel::class.java]
    }

    override fun initView() {
        // The first fragment is added without the back stack, so Back from it reaches
        // onBackPressed's default handling rather than popping a fragment.
        supportFragmentManager(if (intent.getBooleanExtra(EXTRA_NAME_BIND, false)) BindFragment.newInstance() else LoginFragment.newInstance(), false)
        supportFragmentManager.registerFragmentLifecycleCallbacks(fragmentLifecycleCallbacks, true)
        findViewById<TextView>(R.id.tvLoginAgree).text = getSpannableStringUserAgree("我已阅读并同意《用户协议》及《隐私政策》")
        findViewById<TextView>(R.id.tvLoginAgree).movementMethod = LinkMovementMethod.getInstance()

        // SPStaticUtils returns false when the key was never stored, so a first launch always
        // shows the popup.
        val userAgree = SPStaticUtils.getBoolean(SPS_USER_AGREE)
        if (!userAgree) {
            hintPopup
                .setTextTitle("用户协议和隐私政策")
                .setTextUserAgree(getSpannableStringUserAgree("尊敬的倍倍星用户：我们尊重并保护您的个人隐私，为保障您的权益，请在注册登录前完整阅读并充分理解《用户协议》和《隐私协议》以帮助您了解维护自己隐私权的方式，一但您开始使用本软件服务，我们将按照上述内容中约定的权利和义务来处理您的个人信息。点击“同意”即表示您已阅读并接受上述内容之约定条款，然后我们将继续为您服务。"))
                .setTextCancel("不同意")
                .setTextConfirm("同意")
                .setBackPressEnable(false)
                .setOutSideDismiss(false)
                .showPopupWindow()
        }
        // The state is assigned before the listener is attached, so restoring it does not write
        // back. Every later toggle persists the flag, which means unticking revokes agreement.
        findViewById<CheckBox>(R.id.cbLoginAgree).isChecked = userAgree
        findViewById<CheckBox>(R.id.cbLoginAgree).setOnCheckedChangeListener { _, isChecked -> SPStaticUtils.put(SPS_USER_AGREE, isChecked) }
    }

    /**
     * Both callbacks dismiss the popup and then change the checkbox. Its listener is attached by
     * the time a user can tap, so each choice is stored through it. The second callback also
     * closes every activity via ActivityUtils.
     */
    private val hintPopup: DialogHintPopup by lazy {
        DialogHintPopup(this, {
            hintPopup.dismiss()
            findViewById<CheckBox>(R.id.cbLoginAgree).isChecked = true
        }, {
            hintPopup.dismiss()
            findViewById<CheckBox>(R.id.cbLoginAgree).isChecked = false
            ActivityUtils.finishAllActivities()
        })
    }

    /**
     * The text must hold two 《…》 titles. The first span runs from the first 《 to the first 》
     * inclusive, and the second from the last 《 to the last 》. For "ab《X》c《Y》" that gives [2,5)
     * and [6,9). With only one pair, both spans cover the same range.
     */
    private fun getSpannableStringUserAgree(agrees: String): SpannableString {
        val spannableString = SpannableString(agrees)
        // Each span opens MainRichTextActivity with a display title and a content key.
        fun getClick(title: String, key: String): ClickableSpan {
            return object : ClickableSpan() {
                override fun onClick(widget: View) {
                    MainRichTextActivity.open(this@AccessActivity, title, key)
                }

                /**
                 * Overrides the default link look: uses the main colour and drops the underline.
                 */
                override fun updateDrawState(ds: TextPaint) {
                    super.updateDrawState(ds)
                    ds.color = ColorUtils.getColor(R.color.colorMain)
                    ds.isUnderlineText = false
                }

            }
        }
        spannableString.setSpan(getClick("用户协议", "user_agreement_text"), agrees.indexOf("《", 0, false), agrees.indexOf("》", 0, false) + 1, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
        spannableString.setSpan(getClick("隐私协议", "privacy_policy_text"), agrees.lastIndexOf("《"), agrees.lastIndexOf("》") + 1, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
        return spannableString
    }


    override fun initViewMode() {
        // START shows a shared loading dialog and every other branch dismisses it, so START is
        // expected before each outcome.
        viewModel.userSmsLiveData.observe(this, object : Observer<HttpServiceResponse<UserSmsResponse>> {
            override fun onChanged(value: HttpServiceResponse<UserSmsResponse>) {
                when (value.status) {
                    Status.START -> {
                        LoadingDialog.show(this@AccessActivity, R.layout.dialog_load_style_1)
                    }
                    Status.SUCCESS -> {
                        LoadingDialog.dismiss()
                        val body = value.httpData
                        toast(message = body?.msg ?: "发送成功")
                        val data = body?.data
                        // A String payload is treated as the phone number that the code went to.
                        // tvCheckCodeTime reads this same value back for resends.
                        if (data is String) {
                            for (fragment in supportFragmentManager.fragments) {
                                if (fragment is CodeFragment) {
                                    // A resent code restarts the countdown.
                                    fragment.startCodeDownTime()
                                    // Returns from onChanged itself, so a second CodeFragment is
                                    // never pushed while one exists.
                                    return
                                }
                            }
                            // Pushed with the back stack and slide animations, so Back returns to
                            // the previous form.
                            supportFragmentManager(CodeFragment.newInstance(data))
                        }
                    }

                    Status.FAILURE -> {
                        LoadingDialog.dismiss()
                        toast(code = value.throwable?.getCode(), message = value.throwable?.getMsg())
                    }
                }
            }
        })
        viewModel.userMeLiveData.observe(this, object : Observer<HttpServiceResponse<UserMeResponse>> {
            override fun onChanged(value: HttpServiceResponse<UserMeResponse>) {
                when (value.status) {
                    Status.START -> {
                        LoadingDialog.show(this@AccessActivity, R.layout.dialog_load_style_1)
                    }
                    Status.SUCCESS -> {
                        LoadingDialog.dismiss()
                        // A successful profile response ends the access flow by closing this
                        // screen.
                        finish()
                    }

                    Status.FAILURE -> {
                        LoadingDialog.dismiss()
                        toast(code = value.throwable?.getCode(), message = value.throwable?.getMsg())
                    }
                }
            }
        })
    }

    /**
     * With isToBackStack set, the helper replaces the container's content with animations and
     * records the step. Otherwise it only adds the fragment, with no animation or back-stack
     * entry.
     */
    private fun supportFragmentManager(fragment: Fragment, isToBackStack: Boolean = true) {
        supportFragmentManager.beginTransaction().also {
            if (isToBackStack) {
                it.setCustomAnimations(R.animator.slide_right_in, R.animator.slide_left_out, R.animator.slide_left_in, R.animator.slide_right_out)  //设置Fragment动画
                it.replace(R.id.frameAccessBody, fragment)
                it.addToBackStack(null)
            } else {
                it.add(R.id.frameAccessBody, fragment)
            }
        }.commit()
    }


    fun onClick(view: View) {
        when (view.id) {
            R.id.ivAccessBack -> {//返回
                onBackPressed()
            }
            // These two controls are gated on agreement. Without it they show the popup and send
            // nothing, and after agreement they send a login code to the entered number.
            R.id.btLoginComplete, R.id.tvLoginGetCode -> {

                if (!SPStaticUtils.getBoolean(SPS_USER_AGREE)) {
                    hintPopup
                        .setTextTitle("用户协议和隐私政策")
                        .setTextUserAgree(getSpannableStringUserAgree("你可阅读《用户协议》和《隐私协议》了解详细信息。如你同意，请点击同意开始接受我们的服务。"))

                        .setTextCancel("不同意")
                        .setTextConfirm("同意")
                        .setBackPressEnable(false)
                        .setOutSideDismiss(false)
                        .showPopupWindow()
                } else {
                    // A null form value sends no request. The value is stringified because the
                    // LiveData's element type is not a String here.
                    viewModel.contentMobileLoginLiveData.value?.toString()?.also {
                        viewModel.userSmsSend(it, "login")
                    }
                }
            }
            // Unlike the controls above, this one sends without checking the agreement flag.
            R.id.btLoginMobile -> {//登录
                viewModel.contentMobileLoginLiveData.value?.toString()?.also {
                    viewModel.userSmsSend(it, "login")
                }
            }
            // The bind form reads its own number field but still requests the "login" code type.
            R.id.btBindMobile, R.id.tvBindGetCode -> {
                viewModel.contentMobileBindLiveData.value?.toString()?.also {
                    viewModel.userSmsSend(it, "login")
                }
            }
            R.id.tvCheckCodeTime -> {//重新发送: the number the last code was sent to
                (viewModel.userSmsLiveData.value?.httpData?.data as? String)?.also {
                    viewModel.userSmsSend(it, "login")
                }
            }
            else -> {

            }
        }
    }

    override fun onBackPressed() {
        // Until the flag is set, Back shows the popup instead of leaving. The popup disables
        // back-press and outside-tap dismissal, so only its two buttons can close it.
        if (SPStaticUtils.getBoolean(SPS_USER_AGREE)) super.onBackPressed() else hintPopup
            .setTextTitle("用户协议和隐私政策")
            .setTextUserAgree(getSpannableStringUserAgree("你可阅读《用户协议》和《隐私协议》了解详细信息。如你同意，请点击同意开始接受我们的服务。"))
            .setTextCancel("不同意")
            .setTextConfirm("同意")
            .setBackPressEnable(false)
            .setOutSideDismiss(false)
            .showPopupWindow()
    }


}
