package com.module.lemlin.base

import android.app.Application
import com.blankj.utilcode.util.Utils

/**
 * 基类Application: INSTANCE is set and Blankj's Utils are ready before any subclass code runs.
 */
open class BaseApplication : Application() {

    companion object {
        @JvmStatic
        lateinit var INSTANCE: BaseApplication
            private set
    }

    override fun onCreate() {
        INSTANCE = this
        super.onCreate()
        Utils.init(this)
    }
}
