package com.module.lemlin.view

import com.module.lemlin.base.BaseApplication
import org.greenrobot.eventbus.EventBus

/**
 * Shows a login-required popup on the application context and reports whether it is open.
 * subscribe raises it when getCode reports 401.
 */
object LoginAuthPopup {

    private var mDialogHintPopup: DialogHintPopup? = null

    /**
     * Each call builds a new popup and replaces the field. Confirm only posts ACTION_LOGIN_GO and
     * does not dismiss, while cancel dismisses whichever popup the field holds at click time.
     */
    fun show() {
        //未登录弹窗
        mDialogHintPopup = DialogHintPopup(
            BaseApplication.INSTANCE,
            { EventBus.getDefault().post(Action.ACTION_LOGIN_GO) },
            { mDialogHintPopup?.dismiss() }
        )
        mDialogHintPopup
            ?.setTextMessage("请登录后操作！")
            ?.setTextConfirm("去登录")
            ?.setOutSideDismiss(false)
            ?.setBackPressEnable(false)
            ?.setOverlayNavigationBar(true)
            ?.showPopupWindow()
    }


    fun hide() {
        mDialogHintPopup?.dismiss()
    }

    fun isShowing(): Boolean {
        return mDialogHintPopup?.isShowing ?: false
    }

    enum class Action {
        /** 去登录  */
        ACTION_LOGIN_GO,

        /** 登录成功  */
        ACTION_LOGIN_SUCCESS
    }
}
