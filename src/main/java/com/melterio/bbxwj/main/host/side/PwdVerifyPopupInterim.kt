/*
 * Hands the typed password to the view model's interim save, without checking it here.
 */
package com.melterio.bbxwj.main.host.side

internal class PwdVerifyPopupInterim(private val owner: PwdVerifyPopupCreator) : (String) -> Unit {
    override fun invoke(password: String) {
        owner.activity.viewModel.setPasswordSaveInterim(password)
    }
}
