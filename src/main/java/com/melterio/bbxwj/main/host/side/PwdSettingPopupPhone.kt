/*
 * Asks the view model to send an SMS code to the given phone, tagged "set_pwd".
 */
package com.melterio.bbxwj.main.host.side

internal class PwdSettingPopupPhone(private val owner: PwdSettingPopupCreator) : (String) -> Unit {
    override fun invoke(phone: String) {
        owner.activity.viewModel.userSmsSend(phone, "set_pwd")
    }
}
