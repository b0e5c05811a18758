/*
 * On confirm, sends the ids of the sketch adapter's selected videos to the view model's delete
 * call, then dismisses the delete popup.
 */
package com.melterio.bbxwj.main.host.side

import android.view.View

internal class DeleteHintPopupConfirm(private val owner: DeleteHintPopupCreator) : (View) -> Unit {
    override fun invoke(it: View) {
        val videoIds = StringBuilder()
        for (bean in owner.activity.sketchAdapter.videoSelectList())
            videoIds.append(bean.id).append(",")
        // Drops the trailing comma, so selected ids 3 and 7 become "3,7".
        videoIds.deleteCharAt(videoIds.lastIndexOf(","))
        owner.activity.viewModel.videoDelete(videoIds.toString())
        owner.activity.deleteHintPopup.dismiss()
    }
}
