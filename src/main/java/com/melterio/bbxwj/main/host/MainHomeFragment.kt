/*
 * Shows video categories as tabs over a ViewPager2 and lets the user add or remove categories
 * through a popup. initData first checks a stored agreement flag and, once agreed, requests the
 * default category list. The observers in initViewMode push each response into the adapter and the
 * popup. The adapter's videoCateLists is the shared state: it labels the tabs, seeds the popup and
 * is the source of the comma-joined id strings sent to videoSetCate. A login-success event runs
 * initData again.
 */
package com.melterio.bbxwj.main.host

import android.text.Spannable
import android.text.SpannableString
import android.text.TextPaint
import android.text.style.ClickableSpan
import android.view.View
import android.widget.ImageView
import androidx.lifecycle.ViewModelProvider
import androidx.viewpager2.widget.ViewPager2
import com.blankj.utilcode.util.BarUtils
import com.blankj.utilcode.util.ColorUtils
import com.blankj.utilcode.util.SPStaticUtils
import com.melterio.bbxwj.R
import com.melterio.bbxwj.listener.TabSelectedListener
import com.melterio.bbxwj.main.host.adpter.ViewPager2Adapter
import com.melterio.bbxwj.main.host.side.MainRichTextActivity
import com.melterio.bbxwj.mode.vm.VideoViewModel
import com.melterio.bbxwj.popup.VideoCategoryPopup
import com.google.android.material.tabs.TabLayout
import com.google.android.material.tabs.TabLayoutMediator
import com.module.lemlin.base.BaseApplication
import com.module.lemlin.mode.ViewModeFragment
import com.module.lemlin.rxhttp.Status
import com.module.lemlin.rxhttp.getCode
import com.module.lemlin.rxhttp.getMsg
import com.module.lemlin.view.DialogHintPopup
import com.module.lemlin.view.LoginAuthPopup

class MainHomeFragment : ViewModeFragment<VideoViewModel>() {
    companion object {
        fun newInstance(): MainHomeFragment {
            return MainHomeFragment()
        }
    }

    /**
     * 视频类别选择器
     */
    private val mVideoCategoryPopup: VideoCategoryPopup by lazy {
        // First callback removes a category. It joins the ids of every tab except -1, -2 and the
        // clicked one, each followed by a comma, so remaining ids 5 and 7 give "5,7,". It sends
        // them with type 2.
        VideoCategoryPopup(requireContext(), { _, _, videoCate ->
            //点击已添加类别，可删除（注：默认类别不可删除）
            viewModel.videoSetCate(mViewPager2Adapter.videoCateLists.filter {
                it.id != -1 && it.id != -2 && it.id != videoCate.id
            }.toMutableList().run {
                val sb = StringBuilder()
                this.forEach {
                    sb.append(it.id).append(",")
                }
                return@run sb.toString()
            }, videoCate, 2)
        }, { _, _, videoCate ->
            //点击已全部类别，可添加
            val videoCateList =
                mViewPager2Adapter.videoCateLists.filter { it.id != -1 && it.id != -2 }
                    .toMutableList()
            // Second callback adds a category, but only if its id is not already a tab, so
            // duplicates are ignored. After the add the list is never empty, so deleting the last
            // comma is always valid. For example, tabs 3 and 8 plus clicked 12 give "3,8,12" with
            // type 1.
            if (videoCateList.firstOrNull { it.id == videoCate.id } == null) {
                videoCateList.add(videoCate)
                val sb = StringBuilder()
                videoCateList.forEach {
                    sb.append(it.id).append(",")
                }
                sb.deleteCharAt(sb.length - 1)
                viewModel.videoSetCate(sb.toString(), videoCate, 1)
            }
        })
    }
    /**
     * Created on first use. It owns videoCateLists, which every observer below reads or changes.
     */
    private val mViewPager2Adapter: ViewPager2Adapter by lazy { ViewPager2Adapter(this) }

    /**
     * Scoped to this fragment and built through the AndroidViewModelFactory with the application
     * instance.
     */
    override fun viewModel(): VideoViewModel {
        return ViewModelProvider(
            this,
            ViewModelProvider.AndroidViewModelFactory(BaseApplication.INSTANCE)
        ).get(VideoViewModel::class.java)
    }

    override fun initView() {
        BarUtils.addMarginTopEqualStatusBarHeight(requireView().findViewById(R.id.llMainHomeBar))
        requireView().findViewById<ViewPager2>(R.id.vp2MainHomeVideo)
            .apply { adapter = mViewPager2Adapter }
        requireView().findViewById<TabLayout>(R.id.tabMainHomeCategory)
            .addOnTabSelectedListener(TabSelectedListener(requireContext(), R.color.white))
        // Tab titles come from the adapter list by position, so the list and the pager must stay
        // in step when categories are added or removed.
        TabLayoutMediator(requireView().findViewById(R.id.tabMainHomeCategory),
            requireView().findViewById(R.id.vp2MainHomeVideo),
            { tab, position ->
                tab.text = mViewPager2Adapter.videoCateLists[position].name
            }).attach()
        // The click only requests the full category list. The popup opens later, when that result
        // reaches the videoCateTotalListLiveData observer.
        requireView().findViewById<ImageView>(R.id.ivMainHomeCategory).setOnClickListener {
            viewModel.videoCateTotalList()
        }
    }

    /**
     * 用户协议和隐私政策弹窗
     */
    private val userAgreePopup: DialogHintPopup by lazy {
        // Confirm and cancel callbacks. Referring to userAgreePopup inside them is fine because
        // they run only after the lazy value exists. Agreeing stores true and loads categories.
        // Refusing stores false and closes the host activity.
        DialogHintPopup(requireContext(), {
            userAgreePopup.dismiss()
            viewModel.videoDefaultCateList()
            SPStaticUtils.put("SPS_USER_AGREE", true)
        }, {
            userAgreePopup.dismiss()
            SPStaticUtils.put("SPS_USER_AGREE", false)
            requireActivity().finish()
        })
    }

    /**
     * 页面数据加载
     */
    override fun initData() {
        // getBoolean returns false when the key is missing, so the dialog shows on first launch
        // and after a refusal. Back and outside taps are disabled, so one of the two buttons must
        // be pressed.
        if (!SPStaticUtils.getBoolean("SPS_USER_AGREE")) {
            userAgreePopup
                .setTextTitle("用户协议和隐私政策")
                .setTextUserAgree(
                    getSpannableStringUserAgree(
                        "尊敬的倍倍星用户：我们尊重并保护您的个人隐私，为保障您的权益，请在注册登录前完整阅读并充分理解《用户协议》和《隐私协议》以帮助您了解维护自己隐私权的方式，一但您开始使用本软件服务，我们将按照上述内容中约定的权利和义务来处理您的个人信息。点击“同意”即表示您已阅读并接受上述内容之约定条款，然后我们将继续为您服务。"
                    )
                )
                .setTextCancel("不同意")
                .setTextConfirm("同意")
                .setBackPressEnable(false)
                .setOutSideDismiss(false)
                .showPopupWindow()
        } else {
            viewModel.videoDefaultCateList()
        }
    }

    /**
     * 用户协议和隐私协议处理
     */
    private fun getSpannableStringUserAgree(agrees: String): SpannableString {
        // Two clickable spans are made. The first runs from the first 《 to the first 》, and the +1
        // keeps the closing bracket. The second uses the last pair. With exactly two titles in the
        // text, each span covers one title. If the text has no 《, indexOf returns -1 and setSpan
        // throws.
        val spannableString: SpannableString = SpannableString(agrees)
        spannableString.setSpan(object : ClickableSpan() {
            override fun onClick(widget: View) {
                MainRichTextActivity.open(
                    requireActivity(),
                    "用户协议",
                    "user_agreement_text"
                )
            }

            // Draws the linked title in colorMain without an underline.
            override fun updateDrawState(ds: TextPaint) {
                super.updateDrawState(ds)
                ds.color = ColorUtils.getColor(R.color.colorMain)
                ds.isUnderlineText = false
            }
        }, agrees.indexOf("《"), agrees.indexOf("》") + 1, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
        spannableString.setSpan(object : ClickableSpan() {
            override fun onClick(widget: View) {
                MainRichTextActivity.open(
                    requireActivity(),
                    "隐私协议",
                    "privacy_policy_text"
                )
            }

            override fun updateDrawState(ds: TextPaint) {
                super.updateDrawState(ds)
                ds.color = ColorUtils.getColor(R.color.colorMain)
                ds.isUnderlineText = false
            }
        }, agrees.lastIndexOf("《"), agrees.lastIndexOf("》") + 1, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
        return spannableString
    }

    override fun initViewMode() {
        // Failures show the error code and message. On success, categories already held by the
        // adapter are removed first, so a second load, such as after login, does not add duplicate
        // tabs. Only the new ones are appended and given to the popup.
        viewModel.videoCateDefaultListLiveData.observe(viewLifecycleOwner) {
            when (it.status) {
                Status.FAILURE -> {
                    val code = it.throwable?.let { throwable -> getCode(throwable) }
                    val msg = it.throwable?.let { throwable -> getMsg(throwable) }
                    toast(code, msg)
                }
                Status.SUCCESS -> {
                    it.httpData?.let { videoCateListResponse ->
                        videoCateListResponse.data?.toMutableList()?.let { videoCateLists ->
                            videoCateLists.removeAll(
                                mViewPager2Adapter.videoCateLists
                            )
                            mViewPager2Adapter.addALL(videoCateLists)
                            mVideoCategoryPopup.setFillDataCateListDefault(videoCateLists)
                            // Selects the second tab. When fewer than two tabs exist, getTabAt
                            // returns null and nothing is selected.
                            requireView().findViewById<TabLayout>(R.id.tabMainHomeCategory)
                                .getTabAt(1)?.select()
                        }
                    }
                }
                else -> {
                }
            }
        }
        // Fills the popup with the full list plus the current tabs, then shows it.
        viewModel.videoCateTotalListLiveData.observe(viewLifecycleOwner) {
            when (it.status) {
                Status.FAILURE -> {
                    val code = it.throwable?.let { throwable -> getCode(throwable) }
                    val msg = it.throwable?.let { throwable -> getMsg(throwable) }
                    toast(code, msg)
                }
                Status.SUCCESS -> {
                    it.httpData?.let { videoCateListResponse ->
                        videoCateListResponse.data?.let { videoCateLists ->
                            mVideoCategoryPopup
                                .setFillDataCateListTotal(videoCateLists)
                                .setFillDataCateListDefault(mViewPager2Adapter.videoCateLists)
                                .showPopupWindow()
                        }
                    }
                }
                else -> {
                }
            }
        }
        // The response's type matches the value passed to videoSetCate: 1 adds the returned
        // category and 2 removes it. Any other type changes no tab, but the popup is still
        // refreshed from the adapter.
        viewModel.videoSetCateLiveData.observe(viewLifecycleOwner) {
            when (it.status) {
                Status.FAILURE -> {
                    val code = it.throwable?.let { throwable -> getCode(throwable) }
                    val msg = it.throwable?.let { throwable -> getMsg(throwable) }
                    toast(code, msg)
                }
                Status.SUCCESS -> {
                    it.httpData?.let { videoCateSetResponse ->
                        videoCateSetResponse.videoCateList?.let { videoCate ->
                            when (videoCateSetResponse.type) {
                                1 -> mViewPager2Adapter.add(videoCate)
                            }
                            when (videoCateSetResponse.type) {
                                2 -> mViewPager2Adapter.remove(videoCate)
                            }
                            mVideoCategoryPopup.setFillDataCateListDefault(
                                mViewPager2Adapter.videoCateLists
                            )
                        }
                    }
                }
                else -> {
                }
            }
        }
    }

    /**
     * Only the login-success action reacts. It reruns initData, which checks the agreement flag
     * again before loading.
     */
    override fun onEventMainThread(any: Any) {
        when (any) {
            is LoginAuthPopup.Action -> {
                when (any) {
                    LoginAuthPopup.Action.ACTION_LOGIN_SUCCESS -> {
                        initData()
                    }
                    else -> {
                    }
                }
            }
            else -> {
            }
        }
    }

    /**
     * Layout that supplies every view id looked up in initView and the observers.
     */
    override fun getLayoutResId(): Int {
        return R.layout.fragment_main_home
    }
}
