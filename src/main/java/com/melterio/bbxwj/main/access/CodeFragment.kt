/*
 * Shows the mobile number passed in the arguments, collects a four-character code into four
 * separate boxes, and runs a 60-second resend countdown. Typed text reaches the fragment through
 * the activity-scoped AccessViewModel's check-code LiveData. Each change redraws the boxes from
 * ARRAY_CODE, and a code of full length triggers userLogin with the stored mobile number. The
 * countdown subscription is kept in disposable and disposed together with the view.
 */
package com.melterio.bbxwj.main.access

import android.os.Bundle
import android.view.MotionEvent
import android.widget.EditText
import android.widget.TextView
import androidx.lifecycle.ViewModelProvider
import com.blankj.utilcode.util.KeyboardUtils
import com.melterio.bbxwj.R
import com.melterio.bbxwj.mode.vm.AccessViewModel
import com.module.lemlin.base.BaseApplication
import com.module.lemlin.mode.ViewModeFragment
import io.reactivex.Flowable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import java.util.concurrent.TimeUnit

class CodeFragment :
    ViewModeFragment<AccessViewModel>() {

    override fun viewModel(): AccessViewModel {
        return ViewModelProvider(
            requireActivity(),
            ViewModelProvider.AndroidViewModelFactory(BaseApplication.INSTANCE)
        ).get(AccessViewModel::class.java)
    }

    override fun getLayoutResId(): Int {
        return R.layout.fragment_access_code
    }

    override fun initView() {
        arguments?.getString(EXTRA_NAME_MOBILE)?.apply {
            requireView().findViewById<TextView>(R.id.tvCheckCodeMobile).text = this
        }
        requireView().findViewById<EditText>(R.id.etCheckCodeContent).run {
            isLongClickable = false
            setTextIsSelectable(false)
            // Clicks and touch-ups move the cursor to the end and hide it, so the code cannot be
            // edited in the middle. The touch listener returns false, so the EditText's own touch
            // handling still runs.
            setOnClickListener {
                setSelection(text?.length ?: 0)
                isCursorVisible = false
            }
            setOnTouchListener { _, event ->
                if (event.action == MotionEvent.ACTION_UP) {
                    setSelection(text?.length ?: 0)
                    isCursorVisible = false
                }
                return@setOnTouchListener false
            }
        }
        startCodeDownTime()
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // This stops the countdown, so its callbacks no longer reach a destroyed view.
        getViewModel().clearLiveDataCheckCode()
        disposable?.dispose()
    }

    override fun initViewMode() {
        getViewModel().contentCheckCodeLiveData.observe(viewLifecycleOwner, { charSequence ->
            fillDataCode(charSequence ?: "")
            // Login fires once the text reaches ARRAY_CODE.size (4) characters, using the mobile
            // number from the arguments. Nothing is sent if that argument is missing.
            if (charSequence?.length == ARRAY_CODE.size) {
                arguments?.getString(EXTRA_NAME_MOBILE)?.apply {
                    getViewModel().userLogin(this, charSequence.toString())
                }
            }
        })
    }

    override fun initData() {
        KeyboardUtils.showSoftInput(requireView().findViewById<EditText>(R.id.etCheckCodeContent))
        getViewModel().observableEditText(requireView().findViewById(R.id.etCheckCodeContent))
    }

    /**
     * Rebuilds all four slots from the whole current code. Slots from size-1 onward are cleared,
     * then every slot below size gets its character. For example, "12" gives ["1","2",null,null],
     * and deleting back to "1" gives ["1",null,null,null].
     */
    private fun fillDataCode(code: CharSequence) {
        val size = code.length
        val start: Int = if (size == 0) 0 else {
            ARRAY_CODE[size - 1] = code.last().toString()
            size - 1
        }
        for (index in start until ARRAY_CODE.size) {
            ARRAY_CODE[index] = null
        }
        for (index in 0 until size) {
            ARRAY_CODE[index] = code.toList()[index].toString()
        }
        requireView().findViewById<TextView>(R.id.tvCheckCode1).text = ARRAY_CODE[0]
        requireView().findViewById<TextView>(R.id.tvCheckCode2).text = ARRAY_CODE[1]
        requireView().findViewById<TextView>(R.id.tvCheckCode3).text = ARRAY_CODE[2]
        requireView().findViewById<TextView>(R.id.tvCheckCode4).text = ARRAY_CODE[3]
        if (code.length == ARRAY_CODE.size) {
            KeyboardUtils.hideSoftInput(requireView().findViewById<EditText>(R.id.etCheckCodeContent))
        }
    }

    private var disposable: Disposable? = null

    fun startCodeDownTime() {
        // Emits 1 through 60, the first value at once and then one per second, so the label counts
        // down from 59 to 0. The label is disabled from subscription until completion, when it
        // shows the resend text and is enabled again.
        disposable = Flowable.intervalRange(1, 60, 0, 1, TimeUnit.SECONDS)
            .observeOn(AndroidSchedulers.mainThread())
            .doOnNext {
                requireView().findViewById<TextView>(R.id.tvCheckCodeTime).text =
                    "${60 - it}秒后重新发送"
            }
            .doOnSubscribe {
                requireView().findViewById<TextView>(R.id.tvCheckCodeTime).isEnabled = false
            }
            .doOnComplete {
                requireView().findViewById<TextView>(R.id.tvCheckCodeTime).run {
                    text = "重新发送"
                    isEnabled = true
                }
            }
            .subscribe()
    }

    companion object {
        /**
         * This array lives in the companion, so every CodeFragment instance shares the same
         * buffer.
         */
        private val ARRAY_CODE = arrayOfNulls<String>(4)

        private const val EXTRA_NAME_MOBILE = "EXTRA_NAME_MOBILE"

        fun newInstance(mobile: String) = CodeFragment().apply {
            arguments = Bundle().apply { putSerializable(EXTRA_NAME_MOBILE, mobile) }
        }
    }

}
