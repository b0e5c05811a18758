/*
 * Builds the delete hint popup, wiring its confirm and cancel handlers to this creator's activity.
 */
package com.melterio.bbxwj.main.host.side

import com.module.lemlin.view.DialogHintPopup

internal class DeleteHintPopupCreator(val  activity: MainSketchBoxActivity) : () -> DialogHintPopup {
    override fun invoke() = DialogHintPopup(
        activity,
        DeleteHintPopupConfirm(this),
        DeleteHintPopupCancel(this)
    )
}
