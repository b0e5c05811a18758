/*
 * Drives the access screens under Robolectric against StubServer and checks what a user would see.
 * The flows covered are the splash hand-off, the agreement popup, the agreement's rich-text link,
 * the get-code button rules, SMS code send and check, the resend countdown, the bind entry and the
 * 401 login prompt. Before each test, clean() logs the app out, marks the agreement as accepted
 * and drops the shared login prompt, so every test starts from the same state. Private members are
 * reached by reflection, and the asynchronous steps wait on the main looper through
 * AppTest.waitUntil.
 */
package com.melterio.bbxwj.access

import android.content.Intent
import android.text.Spanned
import android.text.style.ClickableSpan
import android.widget.CheckBox
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import android.webkit.WebView
import com.blankj.utilcode.util.SPStaticUtils
import com.melterio.bbxwj.AppTest
import com.melterio.bbxwj.R
import com.melterio.bbxwj.base.HttpServiceTest
import com.melterio.bbxwj.app.RZApplication
import com.melterio.bbxwj.main.access.AccessActivity
import com.melterio.bbxwj.main.access.BindFragment
import com.melterio.bbxwj.main.access.CodeFragment
import com.melterio.bbxwj.main.access.SplashActivity
import com.melterio.bbxwj.main.host.MainActivity
import com.melterio.bbxwj.main.host.side.MainRichTextActivity
import androidx.lifecycle.MutableLiveData
import com.melterio.bbxwj.mode.api.userMe
import com.module.lemlin.mode.ViewModelSubscribe
import com.module.lemlin.view.DialogHintPopup
import com.module.lemlin.view.LoginAuthPopup
import io.reactivex.plugins.RxJavaPlugins
import io.reactivex.schedulers.TestScheduler
import java.util.concurrent.TimeUnit
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import stubs.server.StubServer

/** Splash, agreement, rich text and login by SMS code, through the real screens against the StubServer. */
class AccessTest : AppTest() {

    /**
     * Gives "139" plus the last eight digits of System.nanoTime(), zero-padded to 11 characters: a
     * remainder of 4521 gives "13900004521". This keeps each test on a number the server has not
     * seen yet.
     */
    private fun freshMobile() = "139" + (System.nanoTime() % 100000000).toString().padStart(8, '0')

    /**
     * With no stored token the app starts logged out, and with the agreement flag set the popup
     * stays away except where a test clears it. Forgetting the prompt drops the singleton a
     * previous test may have left showing.
     */
    @Before
    fun clean() {
        SPStaticUtils.remove("token")
        SPStaticUtils.put("SPS_USER_AGREE", true)
        HttpServiceTest.forgetLoginPrompt()
    }

    /**
     * resendCodeAfterCountdown swaps RxJava's computation scheduler for a TestScheduler, and later
     * tests' timers would never fire if that swap outlived it.
     */
    @After
    fun resetRx() = RxJavaPlugins.reset()

    /**
     * Builds AccessActivity through resume, with the intent when one is given, then drains the
     * main looper so posted work such as showing the agreement popup has already run.
     */
    private fun access(intent: Intent? = null) =
        (if (intent == null) Robolectric.buildActivity(AccessActivity::class.java) else Robolectric.buildActivity(AccessActivity::class.java, intent))
            .setup().get().also { shadowOf(android.os.Looper.getMainLooper()).idle() }

    /**
     * The hint popup is only exposed through a private getter, so it is fetched by reflection and
     * cast; renaming that getter breaks this at run time, not at compile time.
     */
    private fun hintPopup(activity: AccessActivity) = AccessActivity::class.java.getDeclaredMethod("getHintPopup")
        .apply { isAccessible = true }.invoke(activity) as DialogHintPopup

    /**
     * Null until the code page has been added, which is what requestCode waits for.
     */
    private fun AccessActivity.codeFragment() = supportFragmentManager.fragments.filterIsInstance<CodeFragment>().firstOrNull()

    /** Types a mobile into the page's field, taps its get-code button and waits for CodeFragment. */
    private fun requestCode(activity: AccessActivity, mobile: String, field: Int = R.id.etLoginMobileContent, button: Int = R.id.tvLoginGetCode) {
        activity.findViewById<EditText>(field).setText(mobile)
        // The button enables only once the typed number passes the page's check, which can land
        // after setText returns.
        waitUntil { activity.findViewById<TextView>(button).isEnabled }
        assertTrue(activity.findViewById<TextView>(button).performClick())
        // The code page is added only after the server's reply arrives on another thread.
        waitUntil { activity.codeFragment()?.view != null }
        assertEquals("验证码已发送", lastToast())
    }

    @Test
    fun splashShowsBootImageThenOpensMain() {
        val activity = Robolectric.buildActivity(SplashActivity::class.java).setup().get()
        // The splash must first publish a URL ending in /files/boot.png, then show it, then start
        // MainActivity within 5 s.
        waitUntil { activity.viewModel.commonSplashLiveData.value?.httpData?.data?.endsWith("/files/boot.png") == true }
        waitUntil { activity.findViewById<ImageView>(R.id.ivSplashImage).drawable != null }
        waitUntil(5000) { shadowOf(activity).peekNextStartedActivity()?.component?.className == MainActivity::class.java.name }
    }

    @Test
    fun splashFailureFinishes() {
        // Nothing listens on port 1, so the splash request fails; the property is process-wide,
        // hence the restore in finally.
        System.setProperty("app.baseUrl", "http://127.0.0.1:1")
        try {
            val activity = Robolectric.buildActivity(SplashActivity::class.java).setup().get()
            waitUntil { activity.isFinishing }
        } finally {
            System.setProperty("app.baseUrl", StubServer.baseUrl)
        }
    }

    @Test
    fun agreementPopupAgreeBackAndRefuse() {
        // Cleared so this activity shows the agreement popup.
        SPStaticUtils.put("SPS_USER_AGREE", false)
        val activity = access()
        val popup = hintPopup(activity)
        waitUntil { popup.isShowing }
        // Back brings the popup back until the user agrees.
        popup.dismiss()
        shadowOf(android.os.Looper.getMainLooper()).idle()
        // With the popup dismissed, back must reopen it instead of leaving the screen.
        activity.onBackPressed()
        waitUntil { popup.isShowing }
        assertFalse(activity.isFinishing)
        // Confirming stores the agreement and ticks the login page's checkbox.
        popup.contentView.findViewById<TextView>(R.id.tvDialogHintConfirm).performClick()
        assertTrue(SPStaticUtils.getBoolean("SPS_USER_AGREE"))
        assertTrue(activity.findViewById<CheckBox>(R.id.cbLoginAgree).isChecked)

        SPStaticUtils.put("SPS_USER_AGREE", false)
        val refused = access()
        val refusePopup = hintPopup(refused)
        waitUntil { refusePopup.isShowing }
        // Refusing finishes the screen and leaves the flag false.
        refusePopup.contentView.findViewById<TextView>(R.id.tvDialogHintCancel).performClick()
        waitUntil { refused.isFinishing }
        assertFalse(SPStaticUtils.getBoolean("SPS_USER_AGREE"))
    }

    @Test
    fun agreementLinkOpensRichText() {
        val activity = access()
        val text = activity.findViewById<TextView>(R.id.tvLoginAgree)
        // The agreement text carries exactly two links; the one starting last in the text is
        // clicked.
        val spans = (text.text as Spanned).getSpans(0, text.text.length, ClickableSpan::class.java)
        assertEquals(2, spans.size)
        spans.maxByOrNull { (text.text as Spanned).getSpanStart(it) }!!.onClick(text)
        val intent = shadowOf(activity).nextStartedActivity
        assertEquals(MainRichTextActivity::class.java.name, intent.component?.className)
        val rich = Robolectric.buildActivity(MainRichTextActivity::class.java, intent).setup().get()
        val web = rich.findViewById<WebView>(R.id.wvRichTextWeb)
        // The rich-text page puts the server's text in the WebView with loadDataWithBaseURL, so
        // non-empty data proves it arrived.
        waitUntil { shadowOf(web).lastLoadDataWithBaseURL?.data?.isNotEmpty() == true }
    }

    @Test
    fun shortOrEmptyNumberKeepsButtonDisabled() {
        val activity = access()
        val field = activity.findViewById<EditText>(R.id.etLoginMobileContent)
        val button = activity.findViewById<TextView>(R.id.tvLoginGetCode)
        // Seven digits: too short, so the button stays disabled after the looper idles.
        field.setText("1380013")
        shadowOf(android.os.Looper.getMainLooper()).idle()
        assertFalse(button.isEnabled)
        // Eleven digits enables it, and clearing the field disables it again.
        field.setText("13800138000")
        waitUntil { button.isEnabled }
        field.setText("")
        shadowOf(android.os.Looper.getMainLooper()).idle()
        assertFalse(button.isEnabled)
    }

    @Test
    fun smsCodeOpensCodePage() {
        val activity = access()
        val mobile = freshMobile()
        requestCode(activity, mobile)
        // The code page shows the number that was typed, and the server has issued a code for it.
        assertEquals(mobile, activity.findViewById<TextView>(R.id.tvCheckCodeMobile).text.toString())
        assertTrue(StubServer.smsCode(mobile) != null)
    }

    /**
     * Records whether LoginAuthPopup.Action.ACTION_LOGIN_SUCCESS was posted on the default
     * EventBus.
     */
    class LoginEvents {
        var success = false
        @Subscribe fun on(action: LoginAuthPopup.Action) {
            if (action == LoginAuthPopup.Action.ACTION_LOGIN_SUCCESS) success = true
        }
    }

    @Test
    fun loginWithCodeSavesTokenAndFinishes() {
        // Registered before the screen exists so no event is missed, and unregistered in finally
        // so the shared bus does not keep it.
        val events = LoginEvents().also { EventBus.getDefault().register(it) }
        try {
            val activity = access()
            val mobile = freshMobile()
            requestCode(activity, mobile)
            // Only text is typed, with no tap, so the page must submit a complete code by itself.
            activity.findViewById<EditText>(R.id.etCheckCodeContent).setText(StubServer.smsCode(mobile))
            waitUntil { activity.isFinishing }
            // StubServer.login is expected to hand out the same token for the same number that the
            // app stored.
            assertEquals(StubServer.login(mobile), RZApplication.token())
            assertEquals(mobile, RZApplication.userInfoMe()?.mobile)
            assertTrue(events.success)
        } finally {
            EventBus.getDefault().unregister(events)
        }
    }

    @Test
    fun wrongCodeShowsServerMessage() {
        val activity = access()
        val mobile = freshMobile()
        requestCode(activity, mobile)
        // Always differs from the real code: "1111" unless that is the code, then "2222".
        val wrong = if (StubServer.smsCode(mobile) == "1111") "2222" else "1111"
        activity.findViewById<EditText>(R.id.etCheckCodeContent).setText(wrong)
        // The toast carries the server's msg, and no token is stored.
        waitUntil { lastToast() == "验证码错误" }
        assertFalse(activity.isFinishing)
        assertEquals("", RZApplication.token())
    }

    @Test
    fun resendCodeAfterCountdown() {
        // The countdown runs on the computation scheduler, so it moves only when the TestScheduler
        // is advanced; 60 s lets it run out.
        val clock = TestScheduler()
        RxJavaPlugins.setComputationSchedulerHandler { clock }
        val activity = access()
        val mobile = freshMobile()
        requestCode(activity, mobile)
        val resend = activity.findViewById<TextView>(R.id.tvCheckCodeTime)
        assertFalse(resend.isEnabled)
        clock.advanceTimeBy(60, TimeUnit.SECONDS)
        waitUntil { resend.isEnabled && resend.text == "重新发送" }
        // Cleared so the wait below cannot match the toast from the first send.
        ShadowToast.reset()
        assertTrue(resend.performClick())
        waitUntil { lastToast() == "验证码已发送" }
        // The countdown starts again, on the same code page.
        assertFalse(resend.isEnabled)
        // Resending reuses the open page rather than stacking a second CodeFragment.
        assertEquals(1, activity.supportFragmentManager.fragments.filterIsInstance<CodeFragment>().size)
    }

    @Test
    fun bindMobileFromSettingsEntry() {
        // A bare Activity plays the settings screen that calls open(isBind = true).
        val settings = Robolectric.buildActivity(android.app.Activity::class.java).setup().get()
        AccessActivity.open(settings, isBind = true)
        val intent = shadowOf(settings).nextStartedActivity
        val activity = access(intent)
        assertTrue(activity.supportFragmentManager.fragments.any { it is BindFragment })
        // The bind page has its own field and button ids.
        requestCode(activity, freshMobile(), R.id.etBindMobileContent, R.id.tvBindGetCode)
    }

    @Test
    fun unauthorizedPromptGoesToLogin() {
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        // Logged out, userMe gets a 401, and the shared failure handling shows LoginAuthPopup over
        // MainActivity.
        userMe(ViewModelSubscribe(MutableLiveData()))
        waitUntil { LoginAuthPopup.isShowing() }
        // Read through HttpServiceTest's reflective field, since the prompt is private to the
        // singleton.
        val prompt = HttpServiceTest.promptField.get(LoginAuthPopup) as DialogHintPopup
        try {
            assertEquals("请登录后操作！", prompt.contentView.findViewById<TextView>(R.id.tvDialogHintMsg).text.toString())
            prompt.contentView.findViewById<TextView>(R.id.tvDialogHintConfirm).performClick()
            waitUntil { shadowOf(main).peekNextStartedActivity()?.component?.className == AccessActivity::class.java.name }
        } finally {
            // Hidden in finally so the process-wide prompt does not outlive the test.
            LoginAuthPopup.hide()
        }
    }
}
