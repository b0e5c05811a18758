/*
 * Opens a video editing screen either for a new video given by file paths or for a saved draft,
 * and shows it only after location permission is granted and a category list has loaded. The
 * companion builders put an action flag in the intent, initData asks for location permission and
 * then requests the category list, and the list observer routes on that flag. EDIT_YES builds the
 * fragment from the intent paths at once, while EDIT_NOT first fetches draft details through
 * videoDetail, whose observer builds the fragment from the server data. Every step shares the
 * flVideoEditingBody container, clearing it and putting in either a status view or the fragment.
 */
package com.melterio.bbxwj.main.video

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.widget.FrameLayout
import android.widget.ImageView
import androidx.fragment.app.Fragment
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProvider
import com.melterio.bbxwj.R
import com.melterio.bbxwj.entity.VideoDraft
import com.melterio.bbxwj.entity.VideoRequest
import com.melterio.bbxwj.mode.vm.VideoViewModel
import com.module.lemlin.base.BaseApplication
import com.module.lemlin.mode.ViewModeActivity
import com.module.lemlin.rxhttp.Status
import com.module.lemlin.rxhttp.getMsg
import com.module.lemlin.view.LoginAuthPopup
import com.tbruyelle.rxpermissions3.RxPermissions

class VideoEditingActivity : ViewModeActivity<VideoViewModel>() {
    companion object {
        private const val EXTRA_KEY_VIDEO_PATH = "EXTRA_KEY_VIDEO_PATH"
        private const val EXTRA_KEY_BITMAP_PATH = "EXTRA_KEY_BITMAP_PATH"
        private const val EXTRA_KEY_VIDEO_ACTION = "EXTRA_KEY_VIDEO_ACTION"
        private const val EXTRA_KEY_VIDEO_DRAFT = "EXTRA_KEY_VIDEO_DRAFT"

        /**
         * These flags choose the route after the category list loads. They are also passed to the
         * fragment as VideoRequest.action.
         */
        private const val EDIT_YES = 0x00000001 // 开启视频编辑
        private const val EDIT_NOT = 0x00000002 // 关闭视频编辑


        /**
         * 打开视频编辑页面
         * @param activity Activity
         * @param pathVideo 视频路径
         * @param pathBitmap 封面图路径
         * */
        fun openEditing(activity: Activity, pathVideo: String, pathBitmap: String) {
            // Only this builder puts the video and cover paths in the intent, and the list
            // observer reads them back only on the EDIT_YES route.
            val intent = Intent(activity, VideoEditingActivity::class.java)
            intent.putExtra(EXTRA_KEY_VIDEO_PATH, pathVideo)
            intent.putExtra(EXTRA_KEY_BITMAP_PATH, pathBitmap)
            intent.putExtra(EXTRA_KEY_VIDEO_ACTION, EDIT_YES)
            activity.startActivity(intent)
        }

        /**
         * 打开视频编辑页面
         * @param activity Activity
         * @param videoDraft 草稿箱详情
         * */
        fun openModify(activity: Activity, videoDraft: VideoDraft) {
            // No paths are sent on this route; only the draft is sent, and its id is used later to
            // fetch the full details.
            val intent = Intent(activity, VideoEditingActivity::class.java)
            intent.putExtra(EXTRA_KEY_VIDEO_ACTION, EDIT_NOT)
            // The draft is read back with getSerializableExtra.
            intent.putExtra(EXTRA_KEY_VIDEO_DRAFT, videoDraft)
            activity.startActivity(intent)
        }
    }

    override fun viewModel(): VideoViewModel {
        return ViewModelProvider(
            this,
            ViewModelProvider.AndroidViewModelFactory(BaseApplication.INSTANCE)
        )
            .get(VideoViewModel::class.java)
    }

    override fun getLayoutResId(): Int {
        return R.layout.activity_video_editing
    }

    /**
     * A successful login runs initData again, which asks for permission and reloads the list, so
     * the observer below routes again and rebuilds the fragment.
     */
    override fun onEventMainThread(any: Any) {
        if (any is LoginAuthPopup.Action) {
            if (any == LoginAuthPopup.Action.ACTION_LOGIN_SUCCESS) {
                initData()
            }
        }
    }

    override fun stateBar(): StatusBar {
        return StatusBar(view = findViewById(R.id.flVideoEditingBar))
    }

    override fun initView() {
        // Until the first list response arrives, the body holds the view from createViewEmptyLoad.
        findViewById<FrameLayout>(R.id.flVideoEditingBody).addView(createViewEmptyLoad())
        findViewById<ImageView>(R.id.ivVideoEditingBack).setOnClickListener { finish() }
    }

    /**
     * The list is requested only after both location permissions are granted. If they are refused,
     * only a toast is shown and the body keeps its current view.
     */
    override fun initData() {
        //请求相应的权限
        RxPermissions(this).request(
            Manifest.permission.ACCESS_COARSE_LOCATION,
            Manifest.permission.ACCESS_FINE_LOCATION
        ).subscribe { granted ->
            if (!granted) {
                toast(message = "请到设置中开启位置权限")
            } else {
                getViewModel().videoCateTotalList()
            }
        }
    }

    override fun initViewMode() {
        getViewModel().videoCateTotalListLiveData
            .observe(this, Observer { response ->
                if (response.status == Status.START) {
                    findViewById<FrameLayout>(R.id.flVideoEditingBody).removeAllViews()
                    findViewById<FrameLayout>(R.id.flVideoEditingBody).addView(createViewEmptyLoad())
                }
                if (response.status == Status.FAILURE) {
                    findViewById<FrameLayout>(R.id.flVideoEditingBody).removeAllViews()
                    findViewById<FrameLayout>(R.id.flVideoEditingBody).addView(
                        createViewEmptyNull(
                            response.throwable?.let { getMsg(it) } ?: "未知错误"
                        )
                    )
                }
                // For START and FAILURE the body has already been updated above, so only SUCCESS
                // goes on to routing.
                if (response.status != Status.SUCCESS) return@Observer
                // The default of 0 matches neither flag, so an intent without the action goes to
                // the error branch. A null intent returns and leaves the body unchanged.
                val action = intent?.getIntExtra(EXTRA_KEY_VIDEO_ACTION, 0) ?: return@Observer
                if (action == EDIT_YES) {
                    findViewById<FrameLayout>(R.id.flVideoEditingBody).removeAllViews()
                    getSupportFragmentManager(
                        VideoEditingFragment.newInstance(
                            VideoRequest(path_bitmap = intent?.getStringExtra(EXTRA_KEY_BITMAP_PATH),
                                path_video = intent?.getStringExtra(EXTRA_KEY_VIDEO_PATH),
                                action = EDIT_YES)
                        )

                    )
                } else if (action == EDIT_NOT) {
                    // If the draft is missing or has another type, the observer returns and the
                    // body keeps the view it already has.
                    val videoDraft = intent?.getSerializableExtra(EXTRA_KEY_VIDEO_DRAFT) as? VideoDraft
                        ?: return@Observer
                    // The body is not cleared here, so it keeps its current view until
                    // videoDetailsLiveData reports a result.
                    getViewModel().videoDetail(videoDraft.id)
                } else {
                    findViewById<FrameLayout>(R.id.flVideoEditingBody).removeAllViews()
                    findViewById<FrameLayout>(R.id.flVideoEditingBody).addView(
                        createViewEmptyNull("未知错误！")
                    )
                }
            })
        // This observer has no START case, so while the detail loads the body shows whatever the
        // list observer left there.
        getViewModel().videoDetailsLiveData
            .observe(this, Observer { response ->
                if (response.status == Status.FAILURE) {
                    findViewById<FrameLayout>(R.id.flVideoEditingBody).removeAllViews()
                    findViewById<FrameLayout>(R.id.flVideoEditingBody).addView(
                        createViewEmptyNull(
                            response.throwable?.let { getMsg(it) } ?: "未知错误"
                        )
                    )
                }
                // The body is cleared only on SUCCESS, so an empty payload and a full one both
                // start from an empty container.
                if (response.status != Status.SUCCESS) return@Observer
                findViewById<FrameLayout>(R.id.flVideoEditingBody).removeAllViews()
                val data = response.httpData?.data
                if (data == null) {
                    findViewById<FrameLayout>(R.id.flVideoEditingBody)
                        .addView(createViewEmptyNull("视频详情数据为空"))
                } else {
                    // The first two arguments are positional, so their order must match the
                    // VideoRequest constructor. The rest are named, and action is EDIT_NOT so the
                    // fragment knows it is editing an existing video.
                    getSupportFragmentManager(VideoEditingFragment.newInstance(
                        VideoRequest(
                            data.id.toString(),
                            data.cate_id,
                            description = data.description,
                            main_image = data.main_image,
                            path = data.path,
                            province = data.province,
                            city = data.city,
                            type = data.type,
                            adv_title = data.adv_title,
                            adv_image = data.adv_image,
                            action = EDIT_NOT,
                        )
                    ))
                }
            })
    }

    /**
     * replace swaps out any fragment already in the body rather than adding another. The
     * transaction is not added to the back stack, so Back leaves the activity instead of popping
     * the fragment.
     */
    private fun getSupportFragmentManager(fragment: Fragment) {
        val manager = supportFragmentManager
        val transaction = manager.beginTransaction()
        transaction.replace(R.id.flVideoEditingBody, fragment)
        transaction.commit()
    }
}
