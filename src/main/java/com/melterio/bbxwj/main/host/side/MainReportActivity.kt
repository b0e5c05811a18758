/*
 * Collects a report against a video: a type chosen from a server-supplied list, a text
 * description, and up to five picked images. The confirm button is enabled only when the text is
 * non-empty and a type is chosen. On confirm, image paths are queued and uploaded one at a time
 * through the view model. Each successful upload's URL is appended to a comma-separated string,
 * and the next queued path is uploaded. Once the queue is drained, the report is submitted, and a
 * success dialog closes the activity.
 */
package com.melterio.bbxwj.main.host.side

import android.app.Activity
import android.content.Intent
import android.text.Editable
import android.text.TextWatcher
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.RecyclerView
import com.melterio.bbxwj.R
import com.melterio.bbxwj.entity.ReportType
import com.melterio.bbxwj.main.host.adpter.ReportImageAdapter
import com.melterio.bbxwj.mode.vm.ReportViewModel
import com.melterio.bbxwj.popup.BottomPickerPopup
import com.melterio.bbxwj.popup.ProgressPopup
import com.module.lemlin.base.BaseApplication
import com.module.lemlin.mode.ViewModeActivity
import com.module.lemlin.rxhttp.Status
import com.module.lemlin.rxhttp.getCode
import com.module.lemlin.rxhttp.getMsg
import com.module.lemlin.view.DialogHintPopup
import com.tbruyelle.rxpermissions3.RxPermissions
import com.zhihu.matisse.Matisse
import com.zhihu.matisse.MimeType
import com.zhihu.matisse.engine.impl.GlideEngine
import java.util.Queue
import java.util.concurrent.ConcurrentLinkedQueue

class MainReportActivity : ViewModeActivity<ReportViewModel>() {

    /**
     * Read from the launching intent on each access; it is 0 if the extra is missing.
     */
    private val mVideoId: Int
        get() {
            return intent.getIntExtra(EXTRA_KEY_VIDEO_ID, 0)
        }
    internal var mReportType: ReportType? = null
    internal val mReportImageAdapter = ReportImageAdapter()
    private val mBottomCatePopup by lazy {
        // Picking an item stores the chosen type, shows its name, and re-checks the confirm rule
        // so choosing a type after typing text enables the button.
        BottomPickerPopup(this, { _, position ->
            viewModel.reportTypeLiveData.value?.httpData?.data?.let { it ->
                findViewById<TextView>(R.id.tvReportType).text = it[position].name
                mReportType = it[position]
                findViewById<TextView>(R.id.tvReportConfirm).isEnabled =
                    findViewById<EditText>(R.id.etReportContent).text.isNotEmpty() && mReportType !=
                    null
            }
        })
    }
    internal val mProgressPopup: ProgressPopup by lazy {
        // The second callback hides the popup and calls clear on the view model's dispose holder.
        ProgressPopup(this, { }, {
            mProgressPopup.dismiss()
            viewModel.dispose.clear()
        })
    }
    internal val hintPopup: DialogHintPopup by lazy {
        // The confirm callback finishes the activity, so closing the success dialog leaves the
        // screen.
        DialogHintPopup(this, {
            hintPopup.dismiss()
            finish()
        }, {

        })
    }

    /**
     * Shared between the confirm click, which fills it, and the upload observer, which drains it
     * one path per successful upload.
     */
    private val mQueue: Queue<String> = ConcurrentLinkedQueue()
    /**
     * Accumulates uploaded URLs across the whole upload chain; it is reset only when confirm is
     * pressed.
     */
    private val mStringBuilder = StringBuilder()

    override fun viewModel(): ReportViewModel {
        return ViewModelProvider(
            this,
            ViewModelProvider.AndroidViewModelFactory(BaseApplication.INSTANCE)
        ).get(ReportViewModel::class.java)
    }

    override fun stateBar(): StatusBar {
        return StatusBar(true, view = findViewById(R.id
            .flReportBar))
    }

    override fun initView() {
        findViewById<ImageView>(R.id.ivReportBack).setOnClickListener {
            finish()
        }

        findViewById<TextView>(R.id.tvReportType).setOnClickListener {
            viewModel.reportTypeList()
        }

        // Only the first path is uploaded here; the upload observer uploads the rest in order.
        findViewById<TextView>(R.id.tvReportConfirm).setOnClickListener {
            mQueue.clear()
            mStringBuilder.clear()
            // The trailing Int resource item is not a picked image, so filtering out Int values
            // leaves only path strings.
            mReportImageAdapter.data.filter { it !is Int }.forEach {
                mQueue.add(it.toString())
            }
            if (mQueue.isEmpty()) {
                toast(message = "请选择图片")
                return@setOnClickListener
            }
            mQueue.poll()?.let {
                viewModel.commonUpload(it)
            }
        }

        findViewById<EditText>(R.id.etReportContent).addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
            }

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
            }

            override fun afterTextChanged(s: Editable?) {
                findViewById<TextView>(R.id.tvReportConfirm).isEnabled = s?.isNotEmpty() ==
                    true && mReportType != null
            }
        })

        findViewById<RecyclerView>(R.id.rvReportImage).apply {
            // The list starts with only the Int resource item, which always stays last and acts as
            // the add button.
            mReportImageAdapter.setNewInstance(mutableListOf<Any>(R.mipmap.ic_17630))
            adapter = mReportImageAdapter
        }

        mReportImageAdapter.setOnItemClickListener { _, _, position ->
            if (position == mReportImageAdapter.data.size - 1) {
                RxPermissions(this).request(
                    android.Manifest.permission.WRITE_EXTERNAL_STORAGE,
                    android.Manifest.permission.READ_EXTERNAL_STORAGE
                )
                    .subscribe { granted ->
                        if (!granted) {
                            toast(message = "请到设置中开启相关权限")
                            return@subscribe
                        }
                        // Request code 100 must match the check in onActivityResult.
                        Matisse.from(this)
                            .choose(MimeType.ofImage())
                            .countable(true)
                            .maxSelectable(5)
                            .imageEngine(GlideEngine())
                            .theme(R.style.Matisse_Zhihu1)
                            .forResult(100)
                    }
            }
        }
        mReportImageAdapter.setOnItemChildClickListener { _, view, position ->
            when (view.id) {
                R.id.ivReportDelete -> {
                    // This removes the item at the tapped position from the adapter's list.
                    mReportImageAdapter.removeAt(position)
                }
            }
        }
    }

    override fun initViewMode() {
        viewModel.reportTypeLiveData.observe(this, { it ->
            if (it.status == Status.FAILURE) {
                toast(it.throwable?.getCode(), it.throwable?.getMsg())
            }
            if (it.status != Status.SUCCESS) {
                return@observe
            }
            val typeNames = arrayListOf<String>()
            // If data is null, the inner safe call skips the loop, so the picker opens with an
            // empty list.
            it.httpData?.data.let { it ->
                it?.forEach { type ->
                    typeNames.add(type.name)
                }
            }
            mBottomCatePopup.setFillData("请选择举报类型", typeNames).showPopupWindow()
        })

        viewModel.uploadLiveData.observe(this, {
            // START is emitted per upload, so the popup is shown once and its progress bar is
            // reset for each image.
            if (it.status == Status.START) {
                if (!mProgressPopup.isShowing) {
                    mProgressPopup.showPopupWindow()
                }
                mProgressPopup.resetProgress()
            } else if (it.status == Status.FAILURE) {
                mProgressPopup.dismiss()
                toast(it.throwable?.getCode(), it.throwable?.getMsg())
            }
            if (it.status != Status.SUCCESS) {
                return@observe
            }
            it.httpData?.data?.let { image ->
                mStringBuilder.append(image.url).append(",")
                val nextPath = mQueue.poll()
                // An empty or null poll means every path has been uploaded, so the report is sent
                // with the accumulated URL string.
                if (nextPath.isNullOrEmpty()) {
                    // If no type is set, nothing is submitted and the chain stops silently.
                    mReportType?.let { type ->
                        viewModel.reportSubmit(
                            mVideoId,
                            type.id,
                            findViewById<EditText>(R.id.etReportContent).text.toString(),
                            mStringBuilder.toString()
                        )
                    }
                    return@observe
                }
                viewModel.commonUpload(nextPath)
            }
        })

        viewModel.progressLiveData.observe(this, {
            mProgressPopup.setProgress(it)
        })

        // The submit result arrives here; a failure also hides the upload progress popup left open
        // by the upload chain.
        viewModel.baseLiveData.observe(this, { it ->
            if (it.status == Status.FAILURE) {
                mProgressPopup.dismiss()
                toast(it.throwable?.getCode(), it.throwable?.getMsg())
            }
            if (it.status != Status.SUCCESS) {
                return@observe
            }
            // The dialog cannot be dismissed by back press or outside tap, so its confirm button
            // is the only way out.
            hintPopup.setTextTitle("提示")
                .setTextMessage(it.httpData?.msg ?: "提交成功，请等待平台审核处理")
                .setTextConfirm("好的")
                .isTextCancelGone(true)
                .setBackPressEnable(false)
                .setOutSideDismiss(false)
                .showPopupWindow()
        })
    }

    override fun getLayoutResId(): Int {
        return R.layout.activity_main_report
    }


    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (requestCode == 100 && resultCode == RESULT_OK) {
            // A new pick replaces the whole list, dropping any earlier selection, and the resource
            // item is re-appended so it stays last.
            val images = Matisse.obtainPathResult(data).toMutableList<Any>()
            // An empty result leaves the current list untouched.
            if (images.size == 0) return
            images.add(R.mipmap.ic_17630)
            mReportImageAdapter.setNewInstance(images)
        }
    }

    companion object {
        private const val EXTRA_KEY_VIDEO_ID = "EXTRA_KEY_VIDEO_ID"
        /**
         * Starts this screen with the video id in the extra that mVideoId reads.
         */
        fun open(activity: Activity, videoId: Int) {
            Intent(activity, MainReportActivity::class.java).apply {
                putExtra(EXTRA_KEY_VIDEO_ID, videoId)
            }.apply {
                activity.startActivity(this)
            }
        }
    }
}
