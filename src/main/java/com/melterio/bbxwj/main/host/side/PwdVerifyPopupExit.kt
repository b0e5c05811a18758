/*
 * Finishes the host activity when the password verify popup is exited.
 */
package com.melterio.bbxwj.main.host.side

internal class PwdVerifyPopupExit(private val owner: PwdVerifyPopupCreator) : () -> Unit {
    override fun invoke() {
        owner.activity.finish()
    }
}
