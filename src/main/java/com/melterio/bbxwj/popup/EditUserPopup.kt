/*
 * Popup with a back button, a title, one text field and a confirm button. Confirm sends the
 * field's current text and the number set by setType to onConfirm. Callers chain setTitle,
 * setHint, setText and setType, which write straight into the content view, so setContentView in
 * the first init block must already have run. A text watcher keeps confirm enabled only while the
 * field has text. Confirm does not dismiss the popup; only the back button does.
 */
package com.melterio.bbxwj.popup

import android.content.Context
import android.text.Editable
import android.text.TextWatcher
import android.view.View
import android.view.animation.Animation
import android.view.animation.TranslateAnimation
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView

import com.blankj.utilcode.util.BarUtils
import com.melterio.bbxwj.R

import razerdp.basepopup.BasePopupWindow

/**
 * 修改个人资料弹窗
 */
class EditUserPopup(context: Context, private val onConfirm: ((text: String, type: Int) -> Unit)) : BasePopupWindow(context) {

    /**
     * Number returned with the text in onConfirm; it stays 0 unless setType is called.
     */
    private var mEditType = 0

    init {
        setContentView(onCreateContentView())
    }

    fun onCreateContentView(): View {
        return createPopupById(R.layout.popup_edit_user)
    }

    override fun onViewCreated(contentView: View) {
        super.onViewCreated(contentView)

        contentView.findViewById<FrameLayout>(R.id.flEditUserBar).run {
            // Adds a top margin equal to the status bar height, so the bar is not drawn under the
            // status bar.
            BarUtils.addMarginTopEqualStatusBarHeight(this)
        }

        //返回
        contentView.findViewById<ImageView>(R.id.ivEditUserBack).setOnClickListener { dismiss() }

        //确定按钮
        contentView.findViewById<EditText>(R.id.etEditUserContent).addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
            override fun afterTextChanged(s: Editable?) {
                // Checked after every change: clearing the field disables confirm, and typing one
                // character enables it again.
                contentView.findViewById<TextView>(R.id.tvEditUserConfirm).isEnabled = !(s == null || s.isEmpty())
            }
        })
        //确定
        contentView.findViewById<TextView>(R.id.tvEditUserConfirm).setOnClickListener {
            // The text is read at click time, so any edits made after setText are what get
            // reported.
            onConfirm.invoke(contentView.findViewById<EditText>(R.id.etEditUserContent).text.toString(), mEditType)
        }
    }

    /**
     * Slides up from one parent height below into place over 300 ms; the dismiss animation
     * reverses this.
     */
    override fun onCreateShowAnimation(width: Int, height: Int): Animation? {
        return TranslateAnimation(
            Animation.RELATIVE_TO_PARENT, 0f,
            Animation.RELATIVE_TO_PARENT, 0f,
            Animation.RELATIVE_TO_PARENT, 1f,
            Animation.RELATIVE_TO_PARENT, 0f
        ).apply { duration = 300 }
    }

    override fun onCreateDismissAnimation(): Animation? {
        return TranslateAnimation(
            Animation.RELATIVE_TO_PARENT, 0f,
            Animation.RELATIVE_TO_PARENT, 0f,
            Animation.RELATIVE_TO_PARENT, 0f,
            Animation.RELATIVE_TO_PARENT, 1f
        ).apply { duration = 300 }
    }

    /**
     * Runs after the first init block, because Kotlin runs initializers in declaration order.
     */
    init {
        setOverlayNavigationBar(false)
        setAdjustInputMethod(false)
    }

    override fun showPopupWindow() {
        super.showPopupWindow()
    }

    /**
     * 设置标题
     */
    fun setTitle(title: String): EditUserPopup {
        contentView.findViewById<TextView>(R.id.tvEditUserTitle).text = title
        return this
    }

    /**
     * 设置提示语
     */
    fun setHint(hint: String?): EditUserPopup {
        contentView.findViewById<EditText>(R.id.etEditUserContent).setHint(hint)
        return this
    }

    /**
     * 设置编辑框内容
     */
    fun setText(text: String?): EditUserPopup {
        // A null text becomes an empty field. Replacing the text fires the watcher above, so
        // setText(null) leaves confirm disabled and setText("abc") enables it.
        contentView.findViewById<EditText>(R.id.etEditUserContent).text =
            Editable.Factory.getInstance().newEditable(text ?: "")
        return this
    }

    /**
     * 设置类型
     */
    fun setType(editType: Int): EditUserPopup {
        mEditType = editType
        return this
    }


}
