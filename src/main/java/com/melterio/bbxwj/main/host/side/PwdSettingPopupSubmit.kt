/*
 * Forwards the entered code, password and confirmation unchanged to the view model's
 * password-setting call.
 */
package com.melterio.bbxwj.main.host.side

internal class PwdSettingPopupSubmit(private val owner: PwdSettingPopupCreator) :
    (String, String, String) -> Unit {
    override fun invoke(code: String, pwd: String, confirmPwd: String) {
        owner.activity.viewModel.userSetPwd(code, pwd, confirmPwd)
    }
}
