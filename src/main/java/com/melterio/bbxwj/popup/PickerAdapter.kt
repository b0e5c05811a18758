/*
 * Highlights one row of a string list. The row whose position equals selectedPosition is drawn
 * bold, larger and in the main color, and every other row is drawn plain and grey.
 */
package com.melterio.bbxwj.popup

import android.graphics.Typeface
import android.widget.TextView

import com.blankj.utilcode.util.ColorUtils
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.melterio.bbxwj.R

/**
 * 选择适配器
 */
internal class PickerAdapter(layoutResId: Int) : BaseQuickAdapter<String, BaseViewHolder>(layoutResId, null) {

    var selectedPosition = 0
        set(value) {
            // Assigning the current value does nothing. A new value redraws every row, so the old
            // highlight clears and the new one appears.
            if (field != value) {
                field = value
                notifyDataSetChanged()
            }
        }

    override fun convert(holder: BaseViewHolder, item: String) {
        holder.getView<TextView>(R.id.tvPopupDialogText).run {
            typeface =
                if (holder.layoutPosition == selectedPosition) Typeface.defaultFromStyle(Typeface.BOLD) else Typeface.defaultFromStyle(
                    Typeface.NORMAL
                )
            // Sizes set this way on a TextView are in sp: 18 for the selected row and 15
            // otherwise.
            textSize = if (holder.layoutPosition == selectedPosition) 18f else 15f
            setTextColor(if (holder.layoutPosition == selectedPosition) ColorUtils.getColor(R.color.colorMain) else ColorUtils.getColor(R.color.FF_AFAFAF))
            text = item
        }
    }
}
