package com.melterio.bbxwj.base

import android.os.Looper
import androidx.lifecycle.MutableLiveData
import com.blankj.utilcode.util.SPStaticUtils
import com.melterio.bbxwj.AppTest
import com.melterio.bbxwj.entity.UserSmsResponse
import com.melterio.bbxwj.main.access.AccessActivity
import com.melterio.bbxwj.mode.vm.CommonViewModel
import com.melterio.bbxwj.mode.api.userMe
import com.melterio.bbxwj.mode.api.userSmsSend
import com.module.lemlin.mode.ViewModelSubscribe
import com.module.lemlin.rxhttp.HttpServiceData
import com.module.lemlin.rxhttp.HttpServiceResponse
import com.module.lemlin.rxhttp.Status
import com.module.lemlin.rxhttp.getCode
import com.module.lemlin.rxhttp.getMsg
import com.module.lemlin.rxhttp.subscribe
import com.module.lemlin.view.LoginAuthPopup
import io.reactivex.rxjava3.core.Observable
import org.junit.Before
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog
import org.robolectric.shadows.ShadowToast
import stubs.server.StubServer

/** The rules every request rests on: success codes, the server's msg, the 401 prompt, FAILURE in the LiveData. */
class HttpServiceTest : AppTest() {

    companion object {
        val promptField = LoginAuthPopup::class.java.getDeclaredField("mDialogHintPopup").apply { isAccessible = true }

        /** The prompt is a process-wide singleton: a test starts with none, as a fresh app does. */
        fun forgetLoginPrompt() = promptField.set(LoginAuthPopup, null)
    }

    @Before
    fun noPrompt() = forgetLoginPrompt()

    private fun <T> MutableLiveData<HttpServiceResponse<T>>.await(): HttpServiceResponse<T> {
        waitUntil { value?.status == Status.SUCCESS || value?.status == Status.FAILURE }
        return value!!
    }

    @Test
    fun codes200And201SucceedOthersFailWithServerMsg() {
        for (code in listOf(200, 201)) {
            val liveData = MutableLiveData<HttpServiceResponse<HttpServiceData>>()
            val data = HttpServiceData().apply { this.code = code; msg = "ok" }
            subscribe(Observable.just(data), ViewModelSubscribe(liveData))
            assertEquals(Status.START, liveData.value?.status)
            assertEquals(data, liveData.await().httpData)
        }
        // The server refuses a malformed number with code 400 and its own msg.
        val liveData = MutableLiveData<HttpServiceResponse<UserSmsResponse>>()
        userSmsSend("12345", "login", ViewModelSubscribe(liveData))
        val failure = liveData.await()
        assertEquals(Status.FAILURE, failure.status)
        assertEquals(400, failure.throwable!!.getCode())
        assertEquals("手机号格式不正确", getMsg(failure.throwable!!))
        // The app here is not debuggable: no request or answer, which may carry a token, goes to the log.
        assertTrue(ShadowLog.getLogs().none { it.tag == "RxHttp" })
    }

    @Test
    fun unauthorizedOpensLoginPromptWithoutToast() {
        SPStaticUtils.put("SPS_USER_AGREE", true)
        SPStaticUtils.remove("token")
        val activity = Robolectric.buildActivity(AccessActivity::class.java).setup().get()
        shadowOf(Looper.getMainLooper()).idle()
        ShadowToast.reset()
        // The screen's own observer handles the failure, as after a login.
        userMe(ViewModelSubscribe(activity.viewModel.userMeLiveData))
        val failure = activity.viewModel.userMeLiveData.await()
        assertEquals(Status.FAILURE, failure.status)
        assertEquals(401, getCode(failure.throwable!!))
        waitUntil { LoginAuthPopup.isShowing() }
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(0, ShadowToast.shownToastCount())
        assertFalse(activity.isFinishing)
    }

    @Test
    fun requestStartedOffMainThreadReachesLiveData() {
        // LocationUtils reports the city on a worker thread, and MainActivity starts commonDevice there.
        SPStaticUtils.put("KEY_NAME_UUID_IMEI", "device-base-test")
        val viewModel = CommonViewModel(RuntimeEnvironment.getApplication())
        Thread { viewModel.commonDevice("福建省", "厦门市") }.apply { start(); join() }
        assertEquals(Status.SUCCESS, viewModel.commonDeviceLiveData.await().status)
        assertEquals("厦门市", StubServer.records("device").last()["city"])
    }
}
