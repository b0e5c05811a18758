/*
 * Reopens the shared password setting popup with the current user's mobile, titled for the
 * forgotten-password case; a null user gives a null phone.
 */
package com.melterio.bbxwj.main.host.side

import com.melterio.bbxwj.app.RZApplication

internal class PwdVerifyPopupForgot(private val owner: PwdVerifyPopupCreator) : () -> Unit {
    override fun invoke() {
        val user = RZApplication.userInfoMe()
        owner.activity.pwdSettingPopup.setPhone(user?.mobile).setTitle("忘记密码？")
            .showPopupWindow()
    }
}
