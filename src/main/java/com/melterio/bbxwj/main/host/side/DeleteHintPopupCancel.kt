/*
 * Dismisses the activity's delete hint popup when its cancel view is clicked.
 */
package com.melterio.bbxwj.main.host.side

import android.view.View

internal class DeleteHintPopupCancel(private val owner: DeleteHintPopupCreator) : (View) -> Unit {
    override fun invoke(it: View) {
        owner.activity.deleteHintPopup.dismiss()
    }
}
