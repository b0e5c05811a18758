/*
 * Opens the activity's password setting popup with the current user's mobile and the setup title.
 */
package com.melterio.bbxwj.main.host.side

import android.view.View
import com.melterio.bbxwj.app.RZApplication

internal class PwdSetHintPopupConfirm(private val owner: PwdSetHintPopupCreator) : (View) -> Unit {
    override fun invoke(it: View) {
        val user = RZApplication.userInfoMe()
        // A null user passes a null phone.
        owner.activity.pwdSettingPopup.setPhone(user?.mobile).setTitle("访问密码设置")
            .showPopupWindow()
    }
}
