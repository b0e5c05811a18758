/*
 * Lets the user pick a feedback category and type a message, then sends both to the server through
 * the view model. Each tap on the category field asks for the category list again. The list
 * observer fills a bottom picker and shows it, and picking an entry stores the chosen category in
 * mFeedbackType. The confirm button is enabled only while the message is non-empty and a category
 * is chosen, and this is re-checked both on text changes and on picking. A successful submit shows
 * a hint popup whose confirm button closes the screen.
 */
package com.melterio.bbxwj.main.host.side

import android.app.Activity
import android.content.Intent
import android.text.Editable
import android.text.TextWatcher
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProvider
import com.melterio.bbxwj.R
import com.melterio.bbxwj.entity.FeedbackType
import com.melterio.bbxwj.mode.vm.FeedbackViewModel
import com.melterio.bbxwj.popup.BottomPickerPopup
import com.module.lemlin.base.BaseAbstractActivity
import com.module.lemlin.base.BaseApplication
import com.module.lemlin.mode.ViewModeActivity
import com.module.lemlin.rxhttp.Status
import com.module.lemlin.rxhttp.getCode
import com.module.lemlin.rxhttp.getMsg
import com.module.lemlin.view.DialogHintPopup

class MainFeedbackActivity : ViewModeActivity<FeedbackViewModel>() {

    companion object {
        fun open(activity: Activity) {
            val intent = Intent(activity, MainFeedbackActivity::class.java)
            activity.startActivity(intent)
        }
    }

    override fun getLayoutResId(): Int = R.layout.activity_main_feedback

    override fun stateBar(): BaseAbstractActivity.StatusBar {
        return BaseAbstractActivity.StatusBar(isLightMode = true, view = findViewById(R.id.flFeedbackBar))
    }

    // 反馈类型
    private var mFeedbackType: FeedbackType? = null

    // 底部分类弹窗
    private val mBottomCatePopup by lazy {
        // The picked position indexes the category list currently held in the LiveData, which is
        // in the same order as the names passed to the picker in initViewMode.
        BottomPickerPopup(this, { action, position ->
            viewModel.feedbackTypeLiveData.value?.httpData?.data?.let { list ->

                findViewById<TextView>(R.id.tvFeedbackType).text = list[position].name
                mFeedbackType = list[position]

                val tvConfirm = findViewById<TextView>(R.id.tvFeedbackConfirm)
                val content = findViewById<EditText>(R.id.etFeedbackContent).text

                // The same rule is checked in the text watcher, because either the message or the
                // category can be filled in last. For example, typing first leaves the button
                // disabled until a category is picked here.
                tvConfirm.isEnabled = !content.isNullOrEmpty() && mFeedbackType != null
            }
        })
    }

    // 提示弹窗
    private val hintPopup: DialogHintPopup by lazy {
        DialogHintPopup(this, {
            // Back press and outside taps are turned off for this popup when it is shown, so this
            // button is the only way to close it, and it also closes the screen.
            hintPopup.dismiss()
            finish()
        }, {})
    }

    override fun viewModel(): FeedbackViewModel {
        return ViewModelProvider(
            this,
            ViewModelProvider.AndroidViewModelFactory(BaseApplication.INSTANCE)
        ).get(FeedbackViewModel::class.java)
    }

    override fun initView() {

        // 关闭
        findViewById<ImageView>(R.id.ivFeedbackBack).setOnClickListener { finish() }
        // 反馈类型
        findViewById<TextView>(R.id.tvFeedbackType).setOnClickListener {
            // No popup opens here; the picker is shown only once the list observer receives a
            // successful response.
            viewModel.feedbackTypeList()
        }
        // 确认
        findViewById<TextView>(R.id.tvFeedbackConfirm).setOnClickListener {
            // With no category chosen the tap does nothing; the button is normally disabled in
            // that state anyway.
            mFeedbackType?.let {
                viewModel.feedbackSubmit(
                    it.id,
                    findViewById<EditText>(R.id.etFeedbackContent).text.toString()
                )
            }
        }
        // 反馈
        findViewById<EditText>(R.id.etFeedbackContent).addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(s: Editable?) {
                val tvConfirm = findViewById<TextView>(R.id.tvFeedbackConfirm)
                // For example, typing "a" before a category is chosen keeps the button disabled,
                // and clearing the text disables it again.
                tvConfirm.isEnabled = !s.isNullOrEmpty() && mFeedbackType != null
            }

            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {

            }

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {

            }
        })
    }

    override fun initViewMode() {

        /** 类型回调 **/
        viewModel.feedbackTypeLiveData.observe(this, Observer {
            it.run {
                // A failure shows a toast and then returns at the next check, as does any other
                // status that is not SUCCESS.
                if (status == Status.FAILURE)
                    toast(throwable?.getCode(), throwable?.getMsg())
                if (status != Status.SUCCESS) return@Observer
                val fillData = mutableListOf<String>()
                httpData?.data?.let { list ->
                    list.forEach { type ->
                        fillData.add(type.name)
                    }
                }
                // Names are added in list order, so a picker position maps straight back to the
                // matching list entry in the picker callback.
                mBottomCatePopup.setFillData("请选择反馈类型", fillData).showPopupWindow()
            }
        })

        /** 提交回调 **/
        viewModel.feedbackSubmitLiveData.observe(this, Observer {
            it.run {
                if (status == Status.FAILURE)
                    toast(throwable?.getCode(), throwable?.getMsg())
                if (status != Status.SUCCESS) return@Observer
                // The server's message is shown if one came back; otherwise the default success
                // text is used.
                val tips = httpData?.msg ?: "提交成功"
                hintPopup.isTextCancelGone(true).setText("提示", tips, "好的", "")
                    .setBackPressEnable(false)
                    .setOutSideDismiss(false)
                    .showPopupWindow()
            }
        })
    }
}
