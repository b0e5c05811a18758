package com.module.lemlin.view

import android.content.Context
import androidx.annotation.ColorInt
import androidx.annotation.LayoutRes
import razerdp.basepopup.QuickPopupBuilder
import razerdp.widget.QuickPopup

/**
 * Keeps at most one tracked loading popup open, built from a caller-given layout with an optional
 * blurred background and background colour.
 */
object LoadingDialog {

    private var quickPopup: QuickPopup? = null

    /**
     * 显示加载弹窗
     * @param context 上下文
     * @param resId Layout文件ID
     * @param isBlurBackground 是否背景高斯模糊
     * @param backgroundColor 背景颜色（默认透明）
     */
    fun show(
        context: Context,
        @LayoutRes resId: Int = 0,//Popup的布局
        isBlurBackground: Boolean = false, //是否需要高斯模糊
        @ColorInt backgroundColor: Int = 0 //背景色
    ) {
        // 先关掉上一个弹窗，免得它的引用被覆盖后再也关不掉
        quickPopup?.dismiss()
        //初始化 Builder
        val quickPopupBuilder = QuickPopupBuilder.with(context)
            .contentView(resId)
        // The builder's own config is modified and passed back to it, then shown. The shown popup
        // is stored so that dismiss can close it later.
        quickPopup = quickPopupBuilder.config(
            quickPopupBuilder.config
                //加载时使用高斯模糊背景
                .blurBackground(isBlurBackground)
                //背景色
                .backgroundColor(backgroundColor)
        ).show()
    }

    /** 取消弹窗  */
    fun dismiss() {
        // Clearing the field afterwards makes a second dismiss call do nothing.
        if (quickPopup != null) {
            quickPopup?.dismiss()
        }
        quickPopup = null
    }
}
