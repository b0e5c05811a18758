/*
 * Edits an existing video post, or finishes a pending one, from a VideoRequest passed in the
 * fragment arguments, and sends the result to the activity-scoped VideoViewModel. The fragment
 * keeps the incoming request in mOldVideoRequest and builds the one to send in mNewVideoRequest,
 * which the popups, text watchers and image picker all write into. Submitting first validates the
 * form, then uploads files one at a time: a new ad image, then a cover, then the video. Each
 * upload's success callback starts the next step and finally calls videoAdd or videoEdit. A
 * success reply shows a hint dialog whose confirm button closes the activity.
 */
package com.melterio.bbxwj.main.video

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.View
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import androidx.constraintlayout.widget.ConstraintLayout

import com.blankj.utilcode.util.ConvertUtils
import com.melterio.bbxwj.R
import com.melterio.bbxwj.app.RZApplication
import com.melterio.bbxwj.entity.UploadResponse
import com.melterio.bbxwj.entity.VideoRequest
import com.melterio.bbxwj.mode.vm.VideoViewModel
import com.melterio.bbxwj.popup.BottomPickerPopup
import com.melterio.bbxwj.popup.ProgressPopup
import com.melterio.bbxwj.util.LocationUtils
import com.module.lemlin.base.BaseApplication
import com.module.lemlin.base.loadRoundImage
import com.module.lemlin.mode.ViewModeFragment
import com.module.lemlin.rxhttp.Status
import com.module.lemlin.rxhttp.getCode
import com.module.lemlin.rxhttp.getMsg
import com.module.lemlin.view.DialogHintPopup
import com.module.lemlin.view.LoadingDialog
import com.zhihu.matisse.Matisse
import com.zhihu.matisse.MimeType
import com.zhihu.matisse.engine.impl.GlideEngine
import com.tbruyelle.rxpermissions3.RxPermissions

import androidx.lifecycle.ViewModelProvider

/**
 * The view model comes from the activity, so the category list is read from whatever it already
 * holds and is never fetched here.
 */
class VideoEditingFragment : ViewModeFragment<VideoViewModel>() {

    /**
     * The request as it arrived in the arguments; it is replaced only in setFillData and otherwise
     * read to restore ad fields and choose what to show.
     */
    private var mOldVideoRequest = VideoRequest()
    /**
     * The request that gets sent, shared by every listener and upload callback; a copy of it is
     * passed to videoAdd or videoEdit so later edits do not change what was sent.
     */
    private var mNewVideoRequest = VideoRequest()

    /**
     * The first number of each entry is the code stored in VideoRequest.type; the ad entry, code
     * 2, must stay second so that filtering it out keeps index 0 pointing at the plain entry.
     */
    private val mVideoType = mutableListOf(Picker(1, "普通视频"), Picker(2, "广告视频"))
    /**
     * Codes 2 and 3 match VideoAct.ACT_2 and ACT_3, so the picked entry selects the act value that
     * is sent.
     */
    private val mVideoDraft = mutableListOf(Picker(2, "视频草稿箱"), Picker(3, "私人草稿箱"))

    private val mBottomCatePopup by lazy {
        // The index refers to the category data list, since the names shown are added in
        // that same order.
        BottomPickerPopup(requireContext(), { _, index ->
            viewModel.videoCateTotalListLiveData.value?.httpData?.data.takeIf { it.isNullOrEmpty().not() }
                ?.apply {
                    // Only the id goes into the request; the name shown in the text view is
                    // display only and is not validated.
                    mNewVideoRequest.cate_id = get(index).id
                    requireView().findViewById<TextView>(R.id.tvVideoEditCate).text =
                        get(index).name
                }
        })
    }

    /**
     * Switching type also resets or restores the ad link fields, so the form and mNewVideoRequest
     * stay consistent with the chosen type.
     */
    private val mBottomTypePopup by lazy {
        BottomPickerPopup(requireContext(), { _, index ->
            mNewVideoRequest.type = mVideoType[index].type
            requireView().findViewById<TextView>(R.id.tvVideoEditType).text =
                mVideoType[index].name
            // For example, if the old request is plain and the user is not a certified merchant,
            // the list shows one entry, so index 0 maps to mVideoType[0] and gives type 1.
            when (mVideoType[index].type) {
                1 -> {
                    // 普通视频
                    requireView().findViewById<ImageView>(R.id.ivVideoEditImageLink)
                        .setImageResource(R.mipmap.ic_17630)
                    // setText(null) runs the link title watcher, which also sets adv_title to null
                    // before the explicit reset below.
                    requireView().findViewById<EditText>(R.id.etVideoEditTitleLink).setText(null)

                    mNewVideoRequest.adv_title = null
                    mNewVideoRequest.adv_image = null
                    mNewVideoRequest.path_advert = null

                    requireView().findViewById<ConstraintLayout>(R.id.clVideoEditLink).visibility =
                        View.GONE
                }
                else -> {
                    // 广告视频
                    val advImage = mOldVideoRequest.adv_image
                    // The old ad image is shown when there is one; otherwise the placeholder is
                    // shown. path_advert is not touched here, so an image picked earlier stays
                    // queued for upload.
                    if (advImage.isNullOrEmpty()) {
                        requireView().findViewById<ImageView>(R.id.ivVideoEditImageLink)
                            .setImageResource(R.mipmap.ic_17630)
                    } else {
                        requireView().findViewById<ImageView>(R.id.ivVideoEditImageLink)
                            .loadRoundImage(advImage, ConvertUtils.dp2px(10f))
                    }

                    requireView().findViewById<EditText>(R.id.etVideoEditTitleLink).setText(
                        Editable.Factory.getInstance().newEditable(mOldVideoRequest.adv_title ?: "")
                    )

                    // The old title and image are copied back because choosing the plain type
                    // cleared them.
                    mNewVideoRequest.adv_title = mOldVideoRequest.adv_title
                    mNewVideoRequest.adv_image = mOldVideoRequest.adv_image

                    requireView().findViewById<ConstraintLayout>(R.id.clVideoEditLink).visibility =
                        View.VISIBLE
                }
            }
        })
    }

    /**
     * Both draft choices validate first; if validation fails, a message is shown and nothing is
     * sent.
     */
    private val mBottomDraftPopup by lazy {
        BottomPickerPopup(requireContext(), { _, index ->
            when (mVideoDraft[index].type) {
                2 -> {
                    if (isVerificationFromCorrect()) updateVideoData(VideoAct.ACT_2.type)
                }
                3 -> {
                    if (isVerificationFromCorrect()) updateVideoData(VideoAct.ACT_3.type)
                }
            }
        })
    }

    /**
     * Its second callback dismisses the popup and clears viewModel.dispose; the lambda reads the
     * lazy property itself, which is already set by the time the callback runs.
     */
    private val mProgressPopup: ProgressPopup by lazy {
        ProgressPopup(requireContext(), {}, {
            mProgressPopup.dismiss()
            viewModel.dispose.clear()
        })
    }

    /**
     * Its confirm action finishes the hosting activity, so the fragment ends once a server reply
     * has been shown.
     */
    private val hintPopup: DialogHintPopup by lazy {
        DialogHintPopup(requireContext(), {
            hintPopup.dismiss()
            requireActivity().finish()
        }, {})
    }

    /**
     * The activity scope lets this fragment share VideoViewModel state, such as the category list,
     * with the rest of the activity.
     */
    override fun viewModel(): VideoViewModel =
        ViewModelProvider(
            requireActivity(),
            ViewModelProvider.AndroidViewModelFactory(BaseApplication.INSTANCE)
        ).get(VideoViewModel::class.java)

    override fun initView() {

        // 分类
        requireView().findViewById<TextView>(R.id.tvVideoEditCate).setOnClickListener {
            // Names are built fresh from the current LiveData value on each click; if no data has
            // arrived yet, the popup opens with no entries.
            mBottomCatePopup.setFillData1(
                "请选择视频分类",
                ArrayList<String>().apply {
                    viewModel.videoCateTotalListLiveData.value?.httpData?.data?.apply {
                        forEach { add(it.name) }
                    }
                })
                .showPopupWindow()
        }

        // 类型
        requireView().findViewById<TextView>(R.id.tvVideoEditType).setOnClickListener {
            // The ad type is offered when the post is already an ad, or when the current user's
            // is_certified_merchant equals 1; otherwise only the plain type is listed.
            mBottomTypePopup.setFillData1("请选择视频类型", ArrayList<String>().apply {
                if (mOldVideoRequest.type == 2) {
                    mVideoType.forEach { add(it.name) }
                } else {
                    if (RZApplication.userInfoMe()?.is_certified_merchant != 1) {
                        mVideoType.filter { it.type != 2 }.forEach { add(it.name) }
                    } else {
                        mVideoType.forEach { add(it.name) }
                    }
                }
            }).showPopupWindow()
        }

        // 草稿箱
        requireView().findViewById<TextView>(R.id.tvVideoEditBoxDraft).setOnClickListener {
            mBottomDraftPopup.setFillData1("请选择草稿箱", ArrayList<String>().apply {
                mVideoDraft.forEach { add(it.name) }
            }).showPopupWindow()
        }

        // 链接图 1
        requireView().findViewById<ImageView>(R.id.ivVideoEditImageLink).setOnClickListener {
            // Storage permissions are requested before the picker opens; if they are denied, a
            // toast is shown and nothing else happens.
            RxPermissions(this).request(
                Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.READ_EXTERNAL_STORAGE
            ).subscribe {
                if (it) {
                    // Request code 100 here must match the check in onActivityResult; at most one
                    // image can be picked.
                    Matisse.from(this@VideoEditingFragment)
                        .choose(MimeType.ofImage())
                        .countable(true)
                        .maxSelectable(1)
                        .imageEngine(GlideEngine())
                        .theme(R.style.Matisse_Zhihu1)
                        .forResult(100)
                } else toast(null, "请到设置中开启相关权限")
            }
        }

        // 上传
        requireView().findViewById<TextView>(R.id.tvVideoEditUpload).setOnClickListener {
            // Upload always uses act 1, and only after the form passes validation.
            if (isVerificationFromCorrect().not()) return@setOnClickListener
            updateVideoData(VideoAct.ACT_1.type)
        }

        // 保存草稿
        requireView().findViewById<TextView>(R.id.tvVideoEditSave).setOnClickListener {
            // Because of the &&, a request with action 2 goes on to save even when validation
            // fails, though the validation toast is still shown.
            if (isVerificationFromCorrect().not() && mNewVideoRequest.action != 2) return@setOnClickListener
            updateVideoData(VideoAct.ACT_4.type)
        }

        // 确认修改
        requireView().findViewById<TextView>(R.id.tvVideoEditRelease).setOnClickListener {
            // Same guard as the save button, but it sends act 1 instead of act 4.
            if (isVerificationFromCorrect().not() && mNewVideoRequest.action != 2) return@setOnClickListener
            updateVideoData(VideoAct.ACT_1.type)
        }

        // 视频描述
        requireView().findViewById<EditText>(R.id.etVideoEditDesc).addTextChangedListener(object :
            TextWatcher {
            override fun beforeTextChanged(
                charSequence: CharSequence?,
                start: Int,
                count: Int,
                after: Int
            ) = Unit

            override fun onTextChanged(
                chars: CharSequence?,
                start: Int,
                before: Int,
                count: Int
            ) = Unit

            // Keeps description in step with every edit, including the setText in setFillData,
            // because this watcher is registered before that runs.
            override fun afterTextChanged(editable: Editable?) {
                mNewVideoRequest.description = editable?.toString()
            }
        })

        // 链接标题
        requireView().findViewById<EditText>(R.id.etVideoEditTitleLink).addTextChangedListener(object :
            TextWatcher {
            override fun beforeTextChanged(
                charSequence: CharSequence?,
                start: Int,
                count: Int,
                after: Int
            ) = Unit

            override fun onTextChanged(
                chars: CharSequence?,
                start: Int,
                before: Int,
                count: Int
            ) = Unit

            override fun afterTextChanged(editable: Editable?) {
                mNewVideoRequest.adv_title = editable?.toString()
            }
        })

        // Runs after the watchers are attached, so the text filled in from the old request also
        // passes through them into mNewVideoRequest.
        setFillData()
    }

    override fun initViewMode() {

        // Drives the upload chain: each successful upload stores its URL and starts the next
        // upload or the final add or edit call.
        viewModel.uploadLiveData.observe(viewLifecycleOwner) {
            if (it.status == Status.START) {
                if (!mProgressPopup.isShowing) {
                    mProgressPopup.showPopupWindow()
                }
                mProgressPopup.resetProgress()
            } else if (it.status == Status.FAILURE) {
                mProgressPopup.dismiss()
                toast(it.throwable?.getCode(), it.throwable?.getMsg())
            }
            // START and FAILURE are handled above; any status other than SUCCESS stops here, so a
            // failed upload ends the chain.
            if (it.status != Status.SUCCESS) return@observe
            it.httpData?.apply {
                when (type) {
                    UploadResponse.Type.FILE_IMAGE_AD -> {
                        // 上传成功广告图片
                        mNewVideoRequest.adv_image = data.url
                        // When editing, a new ad image is the only file uploaded before videoEdit;
                        // new posts go on to the cover upload.
                        if (mNewVideoRequest.action == 2) {
                            mProgressPopup.dismiss()
                            viewModel.videoEdit(mNewVideoRequest.copy())
                        } else {
                            // 上传封面
                            viewModel.commonUpload(
                                mNewVideoRequest.path_bitmap ?: "",
                                UploadResponse.Type.FILE_IMAGE_FRAME
                            )
                        }
                    }
                    // When path_bitmap is null an empty path is uploaded; the result's URL becomes
                    // main_image before the video upload starts.
                    UploadResponse.Type.FILE_IMAGE_FRAME -> {
                        // 上传成功封面图片
                        mNewVideoRequest.main_image = data.url
                        // 上传视频
                        viewModel.commonUpload(
                            mNewVideoRequest.path_video ?: "",
                            UploadResponse.Type.FILE_VIDEO
                        )
                    }
                    // This is the last step of every chain that reaches the video upload, and it
                    // always calls videoAdd whatever the action is.
                    UploadResponse.Type.FILE_VIDEO -> {
                        mNewVideoRequest.path = data.url
                        mProgressPopup.dismiss()
                        viewModel.videoAdd(mNewVideoRequest.copy())
                    }
                    else -> {}
                }
            }
        }

        // Bound to the fragment's lifecycle rather than the view's, and it forwards each progress
        // value to the popup.
        viewModel.progressLiveData.observe(this@VideoEditingFragment) {
            mProgressPopup.setProgress(it)
        }

        // Once an add or edit succeeds, the server message is shown in a dialog that cannot be
        // dismissed by back or an outside tap, so confirming is the only way out.
        viewModel.videoAddOrEditLiveData.observe(viewLifecycleOwner) {
            if (responseStatus2LiveData(it.status, it.throwable) != Status.SUCCESS) return@observe
            it.httpData?.apply {
                hintPopup.isTextCancelGone(true)
                    .setText("提示", msg, "好的", "")
                    .setBackPressEnable(false)
                    .setOutSideDismiss(false)
                    .showPopupWindow()
            }
        }
    }

    /**
     * Takes the first picked path as the new ad image, stores it in path_advert for later upload
     * and shows it right away.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (requestCode == 100 && resultCode == Activity.RESULT_OK) {
            // An empty result list leaves both the image and path_advert unchanged.
            Matisse.obtainPathResult(data).toMutableList().takeIf { it.isNotEmpty() }?.apply {
                requireView().findViewById<ImageView>(R.id.ivVideoEditImageLink)
                    .loadRoundImage(get(0).apply { mNewVideoRequest.path_advert = this }
                        , ConvertUtils.dp2px(10f))
            }
        }
    }

    /**
     * The suppression covers the deprecated getSerializable overload used for the argument.
     */
    @Suppress("DEPRECATION")
    private fun setFillData() {
        (arguments?.getSerializable(EXTRA_NAME_VIDEO_REQUEST) as? VideoRequest)?.apply {

            mOldVideoRequest = this

            // The three URL fields are copied with a fixed host prefix removed only when the value
            // starts with it; for example, the prefix followed by /a.jpg becomes /a.jpg, and other
            // values pass through unchanged.
            mNewVideoRequest = mOldVideoRequest.copy(
                main_image = main_image?.let {
                    if (it.indexOf("http://www.media-host.example") == 0) {
                        it.replace("http://www.media-host.example", "")
                    } else it
                },
                path = path?.let {
                    if (it.indexOf("http://www.media-host.example") == 0) {
                        it.replace("http://www.media-host.example", "")
                    } else it
                }, adv_image = adv_image?.let {
                    if (it.indexOf("http://www.media-host.example") == 0) {
                        it.replace("http://www.media-host.example", "")
                    } else it
                }
            )
            // Located after the copy, into the request that is sent. If location gives a null
            // area, a fixed province and city are used instead.
            LocationUtils.location(requireContext(), object : LocationUtils.OnSubAdminAreaListener {
                override fun onSubAdminArea(adminArea: String?, subAdminArea: String?) {
                    // 获取省
                    mNewVideoRequest.province = adminArea ?: "福建省"
                    // 获取市
                    mNewVideoRequest.city = subAdminArea ?: "福州市"
                }
            })
            // INVISIBLE, not GONE, keeps both button rows' space in the layout; action 1 shows one
            // row and action 2 shows the other.
            requireView().findViewById<LinearLayout>(R.id.llVideoEditYes).visibility =
                if (mOldVideoRequest.action == 1) View.VISIBLE else View.INVISIBLE

            requireView().findViewById<LinearLayout>(R.id.llVideoEditNot).visibility =
                if (mOldVideoRequest.action == 2) View.VISIBLE else View.INVISIBLE

            // The category name is looked up by cate_id in the list already loaded; if the list is
            // empty or has no match, the label keeps its layout text.
            viewModel.videoCateTotalListLiveData.value?.httpData?.data?.firstOrNull {
                it.id == mOldVideoRequest.cate_id
            }?.apply {
                requireView().findViewById<TextView>(R.id.tvVideoEditCate).text = name
            }

            mOldVideoRequest.description?.apply {
                requireView().findViewById<EditText>(R.id.etVideoEditDesc).setText(
                    Editable.Factory.getInstance().newEditable(this)
                )
            }

            // Types other than 1 and 2 leave the link section's visibility as the layout sets it.
            if (mOldVideoRequest.type == 1) {
                // 普通
                requireView().findViewById<ConstraintLayout>(R.id.clVideoEditLink).visibility =
                    View.GONE
            } else if (mOldVideoRequest.type == 2) {
                // 广告
                requireView().findViewById<ConstraintLayout>(R.id.clVideoEditLink).visibility =
                    View.VISIBLE
            }

            // The ad title and image are filled in only for ad posts, so a plain post starts with
            // an empty link section.
            if (mOldVideoRequest.type == 2) {
                mOldVideoRequest.adv_title?.apply {
                    requireView().findViewById<EditText>(R.id.etVideoEditTitleLink).setText(
                        Editable.Factory.getInstance().newEditable(this)
                    )
                }
            }

            if (mOldVideoRequest.type == 2) {
                mOldVideoRequest.adv_image?.apply {
                    requireView().findViewById<ImageView>(R.id.ivVideoEditImageLink)
                        .loadRoundImage(this, ConvertUtils.dp2px(10f))
                }
            }

            // Action 1 shows the local cover path and action 2 shows the stored cover URL from the
            // old request, which still has its host prefix.
            when (mOldVideoRequest.action) {
                1 -> {
                    mOldVideoRequest.path_bitmap?.apply {
                        requireView().findViewById<ImageView>(R.id.ivVideoEditImageFrame)
                            .loadRoundImage(this, ConvertUtils.dp2px(10f))
                    }
                }
                2 -> {
                    mOldVideoRequest.main_image?.apply {
                        requireView().findViewById<ImageView>(R.id.ivVideoEditImageFrame)
                            .loadRoundImage(this, ConvertUtils.dp2px(10f))
                    }
                }
            }
        }
    }


    /***
     * 校验表单
     */
    private fun isVerificationFromCorrect(): Boolean {
        // The block returns the first failing rule's message, or null when all pass; the message
        // is shown as a toast and the function returns true only for null.
        return run<String?> {
            // 检查分类是否选择
            if (mNewVideoRequest.cate_id == 0) return@run "请选择视频分类"
            // 检查视频描述是否填写
            if (mNewVideoRequest.description.isNullOrEmpty()) return@run "请输入视频描述"
            // 检查视频类型是否选择
            if (mNewVideoRequest.type == 0) return@run "请选择视频类型"
            // 检查链接标题是否填写
            if (mNewVideoRequest.type == 2 && mNewVideoRequest.adv_title.isNullOrEmpty()) return@run "请输入链接标题"

            // 检查链接图1 是否选择 (编辑状态 图片可能为空)
            if (mNewVideoRequest.type == 2 && mNewVideoRequest.action == 1 && mNewVideoRequest.path_advert.isNullOrEmpty())
                return@run "请选择链接图片1"


            // 检查链接图2 是否选择 (编辑状态 图片可能为空)
            // 极端情况 未修改图片且没有图片链接
            if (mNewVideoRequest.type == 2 && mNewVideoRequest.action == 2 && mNewVideoRequest.path_advert.isNullOrEmpty() &&
                mNewVideoRequest.adv_image.isNullOrEmpty()
            )
                return@run "请选择链接图片2"

            // Reaching here means every check passed.
            null
        }.apply {
            if (isNullOrEmpty().not()) toast(null, this)
        }.isNullOrEmpty()
    }


    /**
     * Chooses the first step from type and which local files are set: an ad image upload for type
     * 2, a cover upload for type 1, otherwise a direct add or edit call by action.
     */
    private fun updateVideoData(act: Int) {
        mNewVideoRequest.act = act.toString()
        val pathAdvert = mNewVideoRequest.path_advert
        val pathBitmap = mNewVideoRequest.path_bitmap
        // 判断链接图片 路由选择
        if (mNewVideoRequest.type == 2 && !pathAdvert.isNullOrEmpty()) {
            // 选择了链接图片
            viewModel.commonUpload(pathAdvert, UploadResponse.Type.FILE_IMAGE_AD)
        } else if (mNewVideoRequest.type == 1 && !pathBitmap.isNullOrEmpty()) {
            // 判断封面图片 路由选择, 选择了封面图片
            viewModel.commonUpload(pathBitmap, UploadResponse.Type.FILE_IMAGE_FRAME)
        } else {
            // An action other than 1 or 2 sends nothing.
            when (mNewVideoRequest.action) {
                1 -> viewModel.videoAdd(mNewVideoRequest.copy())
                2 -> viewModel.videoEdit(mNewVideoRequest.copy())
            }
        }
    }

    /**
     * Returns the status unchanged so callers can compare it; it shows the loading dialog on
     * START, dismisses it on every other status and shows a toast on FAILURE.
     */
    private fun responseStatus2LiveData(status: Status, throwable: Throwable?) = status.apply {
        when (this) {
            Status.START -> LoadingDialog.show(requireContext(), R.layout.dialog_load_style_1)
            Status.FAILURE -> {
                LoadingDialog.dismiss()
                toast(throwable?.getCode(), throwable?.getMsg())
            }
            else -> LoadingDialog.dismiss()
        }
    }

    override fun getLayoutResId(): Int {
        return R.layout.fragment_video_editing
    }

    /**
     * Pairs a numeric code with the label shown in a bottom picker.
     */
    data class Picker(val type: Int, val name: String)

    companion object {

        private const val EXTRA_NAME_VIDEO_REQUEST = "EXTRA_NAME_VIDEO_REQUEST"

        /**
         * The request is stored as Serializable under the key that setFillData reads back.
         */
        fun newInstance(videoRequest: VideoRequest): VideoEditingFragment {
            val bundle = Bundle()
            bundle.putSerializable(EXTRA_NAME_VIDEO_REQUEST, videoRequest)
            val fragment = VideoEditingFragment()
            fragment.arguments = bundle
            return fragment
        }

        /**
         * Each value's number is sent as a string in VideoRequest.act.
         */
        enum class VideoAct(val type: Int) {
            ACT_1(1), ACT_2(2), ACT_3(3), ACT_4(4)
        }

    }
}
