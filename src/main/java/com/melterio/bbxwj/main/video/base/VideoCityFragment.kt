/*
 * Shows the same-city video feed. It asks for location permission and loads videos for the located
 * district, falling back to the city passed in at creation. The located name is kept in
 * mLocatedCity so that pull-to-refresh and load-more request the same list; until a location
 * arrives, they use the argument city. Item taps require a login token, and a successful login
 * event reruns the permission and location flow.
 */
package com.melterio.bbxwj.main.video.base

import android.Manifest
import android.os.Bundle
import android.view.View
import com.melterio.bbxwj.R
import com.melterio.bbxwj.app.RZApplication
import com.melterio.bbxwj.entity.User
import com.melterio.bbxwj.entity.VideoList
import com.melterio.bbxwj.main.access.AccessActivity
import com.melterio.bbxwj.main.host.side.MainUserInfoActivity
import com.melterio.bbxwj.util.LocationUtils
import com.module.lemlin.view.LoginAuthPopup
import com.scwang.smart.refresh.layout.api.RefreshLayout
import com.tbruyelle.rxpermissions3.RxPermissions

/**
 * <p>功能描述：同城</p>
 */
class VideoCityFragment : BaseVideoFragment() {

    /**
     * Empty string when the fragment was created without newInstance arguments.
     */
    private val mCity: String
        get() {
        return arguments?.getString(EXTRA_NAME_CITY) ?: ""
    }

    // 定位到的城市，刷新和加载更多沿用
    private var mLocatedCity: String? = null

    override fun initData() {
        val permissions =
            RxPermissions(this).request(
                Manifest.permission.ACCESS_COARSE_LOCATION,
                Manifest.permission.ACCESS_FINE_LOCATION
            )
        // RxPermissions emits true only when every requested permission is granted. On denial
        // nothing is loaded and only a toast is shown.
        permissions.subscribe { granted ->
            if (!granted) {
                toast(message = "请到设置中开启位置权限")
            } else {
                LocationUtils.location(requireContext(), object :
                    LocationUtils.OnSubAdminAreaListener {
                    override fun onSubAdminArea(adminArea: String?, subAdminArea: String?) {
                        // Uses the located sub-admin area, and the argument city only when
                        // location gives none. Refresh and load-more keep the located city.
                        mLocatedCity = subAdminArea
                        getViewModel().videoSameCityList(subAdminArea ?: mCity)
                    }
                })
            }
        }
    }


    override fun setOnItemChildClickListener(videoList: VideoList, view: View, position: Int) {
        val token = RZApplication.token()
        // Without a token, every tap opens the login screen and the base handling is skipped.
        if (token.isNullOrEmpty()) {
            AccessActivity.open(requireActivity())
        } else {
            super.setOnItemChildClickListener(videoList, view, position)
            if (view.id == R.id.ivControlsHeads) {
                val me = RZApplication.userInfoMe()
                // The list item's user object is changed in place. When no own profile is stored,
                // me?.id is null, which matches only a null author id.
                val user: User = if (me?.id == videoList.user.id) {
                    videoList.user.apply { this.who = User.Who.USER_ME }
                } else {
                    videoList.user.apply { this.who = User.Who.USER_HE }
                }
                MainUserInfoActivity.open(requireActivity(), user)
            }
        }
    }

    override fun setOnRefreshListener(refreshLayout: RefreshLayout) {
        getViewModel().videoSameCityList(mLocatedCity ?: mCity)
    }

    override fun setOnLoadMoreListener(refreshLayout: RefreshLayout) {
        // 上拉加载视频列表
        getViewModel().videoSameCityList(mLocatedCity ?: mCity, true)
    }

    override fun onEventMainThread(any: Any) {
        super.onEventMainThread(any)
        if (any is LoginAuthPopup.Action) {
            when (any) {
                LoginAuthPopup.Action.ACTION_LOGIN_SUCCESS -> {
                    // Rerunning initData asks for permission again and reloads the list for a
                    // fresh location.
                    initData()
                }
                else -> {
                    // ignore
                }
            }
        }
    }

    companion object {
        private const val EXTRA_NAME_CITY = "EXTRA_NAME_CITY"
        fun newInstance(city: String): VideoCityFragment {
            val args = Bundle().apply {
                putString(EXTRA_NAME_CITY, city)
            }
            val fragment = VideoCityFragment()
            fragment.arguments = args
            return fragment
        }
    }
}
