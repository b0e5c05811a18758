/*
 * Builds the password verify popup with handlers for a forgotten password, interim password saving
 * and exit, each bound to this activity.
 */
package com.melterio.bbxwj.main.host.side

import com.melterio.bbxwj.popup.PasswordVerifyPopup

internal class PwdVerifyPopupCreator(val  activity: MainSketchBoxActivity) : () -> PasswordVerifyPopup {
    override fun invoke() = PasswordVerifyPopup(
        activity,
        PwdVerifyPopupForgot(this),
        PwdVerifyPopupInterim(this),
        PwdVerifyPopupExit(this)
    )
}
