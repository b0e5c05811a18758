/*
 * Loads shared server data: protocol text, phone data, splash content and a device report. Each
 * public method starts one request whose result goes to its own LiveData, and it adds the returned
 * Disposable to dispose so cleanup can cancel it.
 */
package com.melterio.bbxwj.mode.vm

import android.app.Application
import androidx.lifecycle.MutableLiveData
import com.melterio.bbxwj.entity.CommonPhoneResponse
import com.melterio.bbxwj.entity.CommonProtocolResponse
import com.melterio.bbxwj.entity.CommonSplashResponse
import com.melterio.bbxwj.mode.api.commonData
import com.melterio.bbxwj.mode.api.commonDevice
import com.melterio.bbxwj.mode.api.commonSplash
import com.melterio.bbxwj.mode.api.commonText
import com.module.lemlin.base.BaseViewModel
import com.module.lemlin.mode.ViewModelSubscribe
import com.module.lemlin.rxhttp.HttpServiceData
import com.module.lemlin.rxhttp.HttpServiceResponse

class CommonViewModel(application: Application) : BaseViewModel(application) {


    val commonProtocolLiveData = MutableLiveData<HttpServiceResponse<CommonProtocolResponse>>()
    val commonPhoneLiveData = MutableLiveData<HttpServiceResponse<CommonPhoneResponse>>()
    val commonSplashLiveData = MutableLiveData<HttpServiceResponse<CommonSplashResponse>>()

    /**
     * Results for every key go to the same commonProtocolLiveData. If two calls with different
     * keys overlap, observers see whichever response arrives last.
     */
    fun commonText(key: String) {
        commonText(key,ViewModelSubscribe(commonProtocolLiveData)).also {   dispose.add(it) }
    }
    fun commonData() {
        commonData(ViewModelSubscribe(commonPhoneLiveData)).also {   dispose.add(it) }
    }
    fun commonSplash() {
        commonSplash(ViewModelSubscribe(commonSplashLiveData)).also {   dispose.add(it) }
    }

    /**
     * The device call carries only the generic HttpServiceData, with no typed payload.
     */
    val commonDeviceLiveData = MutableLiveData<HttpServiceResponse<HttpServiceData>>()
    /**
     * 城市和设备
     */
   fun commonDevice(province:String,city:String) {
       // province and city are passed through unchanged as the request parameters.
       commonDevice(province,city,ViewModelSubscribe(commonDeviceLiveData)).also {   dispose.add(it) }
    }

}
