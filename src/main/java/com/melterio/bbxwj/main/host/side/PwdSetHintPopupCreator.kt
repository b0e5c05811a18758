/*
 * Builds the password-set hint popup: confirming opens password setup, and the other button
 * finishes the activity.
 */
package com.melterio.bbxwj.main.host.side

import com.module.lemlin.view.DialogHintPopup

internal class PwdSetHintPopupCreator(val  activity: MainSketchBoxActivity) : () -> DialogHintPopup {
    override fun invoke() = DialogHintPopup(
        activity,
        PwdSetHintPopupConfirm(this),
        PwdSetHintPopupExit(this)
    )
}
