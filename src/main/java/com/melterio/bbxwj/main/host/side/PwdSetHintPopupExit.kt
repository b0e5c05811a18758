/*
 * Finishes the host activity when the password-set hint popup's exit view is clicked.
 */
package com.melterio.bbxwj.main.host.side

import android.view.View

internal class PwdSetHintPopupExit(private val owner: PwdSetHintPopupCreator) : (View) -> Unit {
    override fun invoke(it: View) {
        owner.activity.finish()
    }
}
