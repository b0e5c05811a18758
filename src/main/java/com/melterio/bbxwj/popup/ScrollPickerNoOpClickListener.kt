/*
 * Supplies a click listener for scroll picker items that ignores every click on the selected item.
 */
package com.melterio.bbxwj.popup

import android.view.View

import com.melterio.bbxwj.library.adapter.ScrollPickerAdapter

internal object NO_OP_CLICK_LISTENER : ScrollPickerAdapter.OnClickListener {
    override fun onSelectedItemClicked(view: View?) {
    }
}
