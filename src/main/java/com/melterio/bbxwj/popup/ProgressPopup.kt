/*
 * Shows a popup that is either a progress view (bar, percent and transferred/total size) with a
 * cancel button, or a message with a confirm button. resetProgress switches to the progress view
 * and setMessage switches to the message view. The two buttons only call the constructor
 * callbacks. Outside taps and back press do not close it, so those callbacks are the user's only
 * way out.
 */
package com.melterio.bbxwj.popup

import android.content.Context
import android.view.View
import android.widget.ProgressBar
import android.widget.TextView

import androidx.constraintlayout.widget.ConstraintLayout

import com.melterio.bbxwj.R

import java.text.DecimalFormat

import razerdp.basepopup.BasePopupWindow

import rxhttp.wrapper.entity.Progress

class ProgressPopup(context: Context, val onConfirm: () -> Unit, val onCancel: () -> Unit) : BasePopupWindow(context) {

    /**
     * These views stay null until onViewCreated looks them up, which is why every use goes through
     * ?.
     */
    private var clProgressBody: ConstraintLayout? = null
    private var mProgressBar: ProgressBar? = null
    private var tvKeepPercent: TextView? = null
    private var tvKeepFileSize: TextView? = null
    private var tvProgressMessage: TextView? = null
    private var tvProgressCancel: TextView? = null
    private var tvProgressConfirm: TextView? = null

    init {
        setContentView(onCreateContentView())
        // With outside touch, back press and outside dismiss all off, only the two buttons respond
        // to the user.
        setOutSideTouchable(false)
        setBackPressEnable(false)
        setOutSideDismiss(false)
    }

    fun onCreateContentView(): View =
        createPopupById(R.layout.popup_progress)

    override fun onViewCreated(contentView: View) {
        super.onViewCreated(contentView)
        clProgressBody = contentView.findViewById(R.id.clProgressBody)
        mProgressBar = contentView.findViewById(R.id.mProgressBar)
        tvKeepPercent = contentView.findViewById(R.id.tvKeepPercent)
        tvKeepFileSize = contentView.findViewById(R.id.tvKeepFileSize)
        tvProgressMessage = contentView.findViewById(R.id.tvProgressMessage)
        tvProgressCancel = contentView.findViewById(R.id.tvProgressCancel)
        tvProgressConfirm = contentView.findViewById(R.id.tvProgressConfirm)
        tvProgressCancel?.setOnClickListener { onCancel() }
        tvProgressConfirm?.setOnClickListener { onConfirm() }
    }

    fun setProgress(progress: Progress) {
        mProgressBar?.progress = progress.progress
        tvKeepPercent?.text = "${progress.progress}%"
        // Shows both sizes in units chosen by bytes2kb, e.g. 1536 of 1048576 bytes gives
        // "1.5KB/1.0MB".
        tvKeepFileSize?.text = "${bytes2kb(progress.currentSize)}/${bytes2kb(progress.totalSize)}"
    }

    fun resetProgress() {
        // Hides the message and confirm button and shows the progress body and cancel button, the
        // opposite of setMessage.
        tvProgressMessage?.visibility = View.GONE
        clProgressBody?.visibility = View.VISIBLE
        tvProgressConfirm?.visibility = View.GONE
        tvProgressCancel?.visibility = View.VISIBLE
        mProgressBar?.progress = 0
        tvKeepPercent?.text = "0"
        tvKeepFileSize?.text = "0"
    }

    fun setMessage(text: String) {
        clProgressBody?.visibility = View.GONE
        tvProgressMessage?.visibility = View.VISIBLE
        tvProgressCancel?.visibility = View.GONE
        tvProgressConfirm?.visibility = View.VISIBLE
        tvProgressMessage?.text = text
    }

    companion object {
        private const val KB: Long = 1024 // 定义KB的计算常量
        private const val MB: Long = 1048576 // 定义MB的计算常量
        private const val GB: Long = 1073741824 // 定义GB的计算常量


        /**
         * Picks the largest binary unit whose value is at least 1 and formats it with one decimal.
         * For example, 1536 gives 1536/1024 = 1.5, so "1.5KB"; 1048576 gives "1.0MB"; and anything
         * under 1024 is printed as whole bytes, e.g. "512B".
         */
        fun bytes2kb(bytes: Long): String {
            val returnValue: String
            val gb = bytes.toDouble() / GB
            if (gb >= 1) {
                returnValue = DecimalFormat("###.0").format(gb) + "GB"
            } else {
                val mb = bytes.toDouble() / MB
                if (mb >= 1) {
                    returnValue = DecimalFormat("###.0").format(mb) + "MB"
                } else {
                    val kb = bytes.toDouble() / KB
                    returnValue = if (kb >= 1) {
                        DecimalFormat("###.0").format(kb) + "KB"
                    } else {
                        "${bytes}B"
                    }
                }
            }
            return returnValue
        }
    }

}
