/*
 * Lays out report images as square tiles three to a row, with each item loaded with rounded
 * corners, while the last position always shows a fixed image and no delete button.
 */
package com.melterio.bbxwj.main.host.adpter

import android.view.ViewGroup
import android.widget.ImageView
import com.blankj.utilcode.util.ConvertUtils
import com.blankj.utilcode.util.ScreenUtils
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.melterio.bbxwj.R
import com.module.lemlin.base.loadRoundImage

class ReportImageAdapter : BaseQuickAdapter<Any, BaseViewHolder>(R.layout.item_report_image) {

    init {
        addChildClickViewIds(R.id.ivReportDelete)
    }

    override fun convert(holder: BaseViewHolder, item: Any) {
        val ivImage = holder.getView<ImageView>(R.id.ivReportImage)
        val screenWidth = ScreenUtils.getAppScreenWidth()
        // Screen width minus 60dp of margins, split three ways; e.g. 1080px at density 3 gives
        // (1080 - 180) / 3 = 300px per side.
        val width = (screenWidth - ConvertUtils.dp2px(30 * 2f)) / 3
        val layoutParams = ivImage.layoutParams
        layoutParams.width = width
        layoutParams.height = width
        ivImage.layoutParams = layoutParams
        // The last position ignores its item, so the final entry's own data is never displayed.
        if (holder.layoutPosition == data.size - 1) {
            ivImage.setImageResource(R.mipmap.ic_17630)
        } else {
            ivImage.loadRoundImage(item, ConvertUtils.dp2px(10f))
        }
        holder.setGone(R.id.ivReportDelete, holder.layoutPosition == data.size - 1)
    }
}
