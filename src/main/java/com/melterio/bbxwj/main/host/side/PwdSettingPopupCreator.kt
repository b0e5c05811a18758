/*
 * Builds the password setting popup, routing its phone callback to SMS sending and its submit
 * callback to password setting.
 */
package com.melterio.bbxwj.main.host.side

import com.melterio.bbxwj.popup.PasswordSettingPopup

internal class PwdSettingPopupCreator(val  activity: MainSketchBoxActivity) : () -> PasswordSettingPopup {
    override fun invoke() = PasswordSettingPopup(
        activity,
        PwdSettingPopupPhone(this),
        PwdSettingPopupSubmit(this)
    )
}
