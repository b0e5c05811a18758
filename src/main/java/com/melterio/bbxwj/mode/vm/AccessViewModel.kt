/*
 * Sends SMS codes, logs users in and mirrors the text of login form fields. Each request is
 * subscribed through ViewModelSubscribe into a matching LiveData, and its Disposable is added to
 * dispose. Watched EditTexts push their current text into one of three CharSequence LiveData,
 * chosen by view id, and the clear functions reset them to null.
 */
package com.melterio.bbxwj.mode.vm

import android.app.Application
import android.text.Editable
import android.text.TextWatcher
import android.widget.EditText
import androidx.lifecycle.MutableLiveData
import com.melterio.bbxwj.R
import com.melterio.bbxwj.entity.UserMeResponse
import com.melterio.bbxwj.entity.UserSmsResponse
import com.melterio.bbxwj.mode.api.userLogin
import com.melterio.bbxwj.mode.api.userSmsSend
import com.module.lemlin.base.BaseViewModel
import com.module.lemlin.mode.ViewModelSubscribe
import com.module.lemlin.rxhttp.HttpServiceResponse
import com.module.lemlin.view.LoginAuthPopup
import org.greenrobot.eventbus.EventBus

class AccessViewModel(application: Application) : BaseViewModel(application) {

    /**
     * resp.data is overwritten with the requested mobile number before the base handling runs.
     * Observers of userSmsLiveData can then read which number the code was sent to.
     */
    fun userSmsSend(mobile: String, event:String) {
        userSmsSend(mobile,event,object :ViewModelSubscribe<UserSmsResponse>(userSmsLiveData){
            override fun onSuccess(resp: UserSmsResponse) {
                resp.data = mobile
                super.onSuccess(resp)
            }
        }).also {   dispose.add(it) }
    }
    val userSmsLiveData = MutableLiveData<HttpServiceResponse<UserSmsResponse>>()

    fun userLogin(mobile: String, smsCode:String) {
        // The base success handling runs first. After it the login popup is hidden and
        // ACTION_LOGIN_SUCCESS is posted on the default EventBus for any subscriber.
        userLogin(mobile,smsCode,object :ViewModelSubscribe<UserMeResponse>(userMeLiveData){
            override fun onSuccess(resp: UserMeResponse) {
                super.onSuccess(resp)
                //登录成功收起登录框
                LoginAuthPopup.hide()
                //通知更新数据
                EventBus.getDefault().post(LoginAuthPopup.Action.ACTION_LOGIN_SUCCESS)
            }
        }).also {   dispose.add(it) }
    }
    val userMeLiveData = MutableLiveData<HttpServiceResponse<UserMeResponse>>()

    /**
     * Each of the three text LiveData holds a field's current text, or null when the field is
     * empty. postValue delivers on the main thread later, so a clear can be overtaken by a later
     * post.
     */
    val contentCheckCodeLiveData = MutableLiveData<CharSequence>()
    fun clearLiveDataCheckCode() {
        contentCheckCodeLiveData.postValue(null)
    }
    val contentMobileLoginLiveData = MutableLiveData<CharSequence>()
    fun clearLiveDataMobileLogin() {
        contentMobileLoginLiveData.postValue(null)
    }
    val contentMobileBindLiveData = MutableLiveData<CharSequence>()
    fun clearLiveDataMobileBind() {
        contentMobileBindLiveData.postValue(null)
    }
    /**
     * Only the three known EditText fields (each known under two ids) publish changes. Other views get the watcher but post
     * nothing.
     */
    fun observableEditText(view: EditText) {
        // Each call adds another watcher. Watching the same view twice posts every change twice.
        view.addTextChangedListener(object :TextWatcher{
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {

            }

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {

            }

            override fun afterTextChanged(editable: Editable?) {

                // The view id is read on every change. Text is posted only for the six listed ids;
                // other views post nothing.
                when (view.id) {
                    // Empty text is posted as null, never as "". For example, deleting the last
                    // digit of the mobile field sets contentMobileLoginLiveData to null, so
                    // observers need only a null check.
                    R.id.et_mobile_login, R.id.etLoginMobileContent ->{contentMobileLoginLiveData.postValue(if (editable.isNullOrEmpty()) null else editable.toString())}
                    R.id.et_check_code, R.id.etCheckCodeContent ->{contentCheckCodeLiveData.postValue(if (editable.isNullOrEmpty()) null else editable.toString())}
                    R.id.et_mobile_bind, R.id.etBindMobileContent ->{contentMobileBindLiveData.postValue(if (editable.isNullOrEmpty()) null else editable.toString())}
                }
            }

        })
    }
}
