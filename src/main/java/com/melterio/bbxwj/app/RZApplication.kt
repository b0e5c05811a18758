/*
 * The application startup configures RxHttp so that every request carries a token header, and it
 * supplies CameraX with the default Camera2 configuration. The companion reads the token and the
 * current user from preferences stored under the AppConstance keys. Those values are written by
 * code outside this class. The header callback calls token() each time a request is assembled, so
 * a token saved after startup is still sent.
 */
package com.melterio.bbxwj.app

import androidx.camera.camera2.Camera2Config
import androidx.camera.core.CameraXConfig
import androidx.multidex.MultiDex

import com.blankj.utilcode.util.AppUtils
import com.blankj.utilcode.util.GsonUtils
import com.blankj.utilcode.util.SPStaticUtils
import com.melterio.bbxwj.entity.UserMe
import com.module.lemlin.base.BaseApplication

import rxhttp.RxHttp

@Suppress("PropertyName")
class RZApplication : BaseApplication(), CameraXConfig.Provider {
    companion object {

        private const val KEY_HTTP_TOKEN = "token"

        /**
         * 获取token
         */
        fun token(): String {
            return SPStaticUtils.getString(TOKEN)
        }

        fun userInfoMe(): UserMe? {
            var userMe: UserMe? = null
            // Any parse exception is swallowed here, so an unreadable stored value makes this
            // return null rather than throw.
            try {
                userMe = GsonUtils.fromJson(SPStaticUtils.getString(USER_INFO_ME), UserMe::class.java)
            } catch (e: Exception) {

            }
            return userMe
        }

    }

    override fun onCreate() {
        super.onCreate()
        RxHttp.setDebug(AppUtils.isAppDebug())
        // 每个请求都带上token请求头
        RxHttp.setOnParamAssembly { param ->
            param.addHeader(KEY_HTTP_TOKEN, token())
        }
        MultiDex.install(INSTANCE)
    }

    override fun getCameraXConfig(): CameraXConfig {
        return Camera2Config.defaultConfig()
    }
}
