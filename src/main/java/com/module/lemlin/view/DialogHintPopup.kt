/*
 * Shows a two-button hint dialog as a fading popup over a fixed layout with title, message,
 * confirm and cancel views. The constructor inflates popup_dialog_hint and sets it as content, and
 * onViewCreated wires the two buttons to the onConfirm and onCancel callbacks. Clicking a button
 * does not dismiss the popup, so each callback decides that. Every setter looks its view up
 * through getContentView() and returns this, so a caller chains text changes after construction
 * and then shows the popup, as LoginAuthPopup does.
 */
package com.module.lemlin.view

import android.content.Context
import android.text.SpannableString
import android.text.method.LinkMovementMethod
import android.view.View
import android.view.animation.Animation
import android.widget.TextView
import com.module.lemlin.R
import razerdp.basepopup.BasePopupWindow
import razerdp.util.animation.AlphaConfig
import razerdp.util.animation.AnimationHelper

class DialogHintPopup(
    context: Context,
    val onConfirm: (View) -> Unit,
    val onCancel: (View) -> Unit
) : BasePopupWindow(context) {

    /**
     * Runs on construction, so the views the setters look up already exist when a caller chains
     * them.
     */
    init {
        setContentView(onCreateContentView())
        setOverlayNavigationBar(false)
    }

    fun onCreateContentView(): View {
        return createPopupById(R.layout.popup_dialog_hint)
    }

    override fun onViewCreated(contentView: View) {
        super.onViewCreated(contentView)
        //确认
        contentView.findViewById<TextView>(R.id.tvDialogHintConfirm)
            .setOnClickListener { onConfirm(it) }
        //取消
        contentView.findViewById<TextView>(R.id.tvDialogHintCancel)
            .setOnClickListener { onCancel(it) }
    }

    override fun onCreateShowAnimation(): Animation {
        return AnimationHelper.asAnimation().withAlpha(AlphaConfig.IN).toShow()
    }


    override fun onCreateDismissAnimation(): Animation {
        return AnimationHelper.asAnimation().withAlpha(AlphaConfig.OUT).toDismiss()
    }

    /**
     * 设置Title文案
     */
    fun setTextTitle(text: String): DialogHintPopup {
        getContentView().findViewById<TextView>(R.id.tvDialogHintTitle).text = text
        return this
    }

    /**
     * 设置Message文案
     */
    fun setTextMessage(text: String): DialogHintPopup {
        getContentView().findViewById<TextView>(R.id.tvDialogHintMsg).text = text
        return this
    }

    /**
     * 设置Message文案（用户协议，需要重点描述的跳转页面添加超链接）
     */
    fun setTextUserAgree(spannable: SpannableString): DialogHintPopup {
        // LinkMovementMethod is what makes clickable spans in the agreement text respond to taps;
        // plain text set through setTextMessage does not need it.
        getContentView().findViewById<TextView>(R.id.tvDialogHintMsg).apply {
            text = spannable
            movementMethod = LinkMovementMethod.getInstance()
        }
        return this
    }

    /**
     * 设置确认文案
     */
    fun setTextConfirm(text: String): DialogHintPopup {
        getContentView().findViewById<TextView>(R.id.tvDialogHintConfirm).text = text
        return this
    }

    /**
     * 设置取消文案
     */
    fun setTextCancel(text: String): DialogHintPopup {
        getContentView().findViewById<TextView>(R.id.tvDialogHintCancel).text = text
        return this
    }

    /**
     * 隐藏取消按钮
     */
    fun isTextCancelGone(isGone: Boolean): DialogHintPopup {
        // The cancel button and the divider always change together: true hides both and false
        // shows both, so the divider is never visible without the cancel button.
        getContentView().findViewById<TextView>(R.id.tvDialogHintCancel).visibility =
            if (isGone) View.GONE else View.VISIBLE
        getContentView().findViewById<View>(R.id.viewDialogHintDivider).visibility =
            if (isGone.not()) View.VISIBLE else View.GONE
        return this
    }

    /**
     * 设置Title、Message、确认、取消文案
     */
    fun setText(
        textTitle: String,
        textMessage: String,
        textConfirm: String,
        textCancel: String
    ): DialogHintPopup {
        // Sets all four texts in one call; any single setter called afterwards overwrites its own
        // view.
        getContentView().findViewById<TextView>(R.id.tvDialogHintTitle).text = textTitle
        getContentView().findViewById<TextView>(R.id.tvDialogHintMsg).text = textMessage
        getContentView().findViewById<TextView>(R.id.tvDialogHintConfirm).text = textConfirm
        getContentView().findViewById<TextView>(R.id.tvDialogHintCancel).text = textCancel
        return this
    }
}
