/*
 * Shows a user's profile page: header fields, follow controls and a two-tab pager of video lists.
 * The User passed in through newInstance is read back by mUser and drawn first by fillData(User).
 * The view model's userInfo request is sent on every resume and after a login-success event. It
 * delivers a UserInfo through userInfoLiveData, which redraws the header with counts and follow
 * state. The edit, follow and unfollow buttons all act on the argument user's id.
 */
package com.melterio.bbxwj.main.mine

import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import androidx.appcompat.widget.Toolbar
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentStatePagerAdapter
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProvider
import androidx.viewpager.widget.ViewPager

import com.blankj.utilcode.util.BarUtils
import com.melterio.bbxwj.R
import com.melterio.bbxwj.entity.User
import com.melterio.bbxwj.entity.UserInfo
import com.melterio.bbxwj.listener.TabSelectedListener
import com.melterio.bbxwj.mode.vm.UserViewModel
import com.google.android.material.tabs.TabLayout
import com.module.lemlin.base.BaseApplication
import com.module.lemlin.base.loadCircleImage
import com.module.lemlin.mode.ViewModeFragment
import com.module.lemlin.rxhttp.Status
import com.module.lemlin.rxhttp.getCode
import com.module.lemlin.rxhttp.getMsg
import com.module.lemlin.view.LoginAuthPopup

class UserInfoFragment : ViewModeFragment<UserViewModel>() {

    /**
     * Read from the arguments on each access. It is null when the fragment was built without
     * newInstance or the stored value is not a User, and then every follow, fetch and fill step
     * guarded by it does nothing.
     */
    private val mUser: User?
        get() {
            val user = arguments?.getSerializable(EXTRA_NAME_USER_INFO)
            return if (user is User) {
                user
            } else {
                null
            }
        }

    override fun getLayoutResId(): Int {
        return R.layout.fragment_user_info
    }

    override fun viewModel(): UserViewModel {
        // Keyed to this fragment, so each profile page gets its own UserViewModel and its own
        // userInfoLiveData.
        return ViewModelProvider(
            this,
            ViewModelProvider.AndroidViewModelFactory(BaseApplication.INSTANCE)
        ).get(UserViewModel::class.java)
    }

    override fun initView() {
        // Pushes the toolbar down by the status bar height so it does not sit under the status
        // bar.
        BarUtils.addMarginTopEqualStatusBarHeight(requireView().findViewById<Toolbar>(R.id.mToolbarHome))
        val  tabUserInfoVideo = requireView().findViewById<TabLayout>(R.id.tabUserInfoVideo)
        tabUserInfoVideo.addOnTabSelectedListener(TabSelectedListener(requireContext(), R.color.colorMain))

        val vpUserInfoBody = requireView().findViewById<ViewPager>(R.id.vpUserInfoBody)
        vpUserInfoBody.adapter =
            object : FragmentStatePagerAdapter(childFragmentManager, FragmentStatePagerAdapter.BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT) {
                override fun getItem(position: Int): Fragment {
                    // Each page gets its tab index and the profile's user id; with no argument
                    // user the id falls back to 0.
                    return UserVideoFragment.newInstance(position, mUser?.id ?: 0)
                }

                override fun getCount(): Int {
                    // Page count follows videoTabs, so its two entries give pages 0 and 1.
                    return videoTabs.size
                }

                override fun getPageTitle(position: Int): CharSequence {
                    return videoTabs[position]
                }

                // pages are kept instead of being destroyed
                override fun destroyItem(container: ViewGroup, position: Int, any: Any) {
                }
            }
        // Builds the tabs from the adapter's page titles, so tab labels and order follow
        // videoTabs.
        tabUserInfoVideo.setupWithViewPager(vpUserInfoBody)

        requireView().findViewById<TextView>(R.id.tvUserInfoEditing).setOnClickListener {
            EditInfoActivity.open(requireActivity())
        }
        requireView().findViewById<TextView>(R.id.tvUserInfoFollowConfirm).setOnClickListener {
            //回关
            mUser?.run {
                // Used for both the 关注 and 回关 states, since fillData(UserInfo) shows this button
                // for follow_status 0 and 2.
                viewModel.userFollow(id)
            }
        }
        requireView().findViewById<TextView>(R.id.tvUserInfoFollowClose).setOnClickListener {
            //取消关注
            mUser?.run {
                viewModel.userUnFollow(id)
            }
        }
    }

    override fun initData() {
        // Draws the argument user at once, before the fetched UserInfo arrives. For another user's
        // profile this hides all four buttons until that fetch returns.
        mUser?.run {
            fillData(this)
        }
    }

    override fun onResume() {
        super.onResume()
        mUser?.run {
            // Refetched on every resume. The result comes back through userInfoLiveData, observed
            // in initViewMode, and redraws the header.
            viewModel.userInfo(id)
        }
    }

    override fun initViewMode() {
        viewModel.userInfoLiveData.observe(viewLifecycleOwner, Observer { response ->
            if (response.status == Status.FAILURE) {
                // A failure only shows a toast; the views keep whatever was last drawn.
                toast(response.throwable?.getCode(), response.throwable?.getMsg())
            }
            when (response.status) {
                Status.SUCCESS -> {
                    // A success with no httpData or no data changes nothing, and other statuses
                    // fall through the when untouched.
                    response.httpData?.run {
                        this.data?.let {
                            fillData(it)
                        }
                    }
                }
            }
        })
    }

    override fun onEventMainThread(any: Any) {
        if (any is LoginAuthPopup.Action) {
            when (any) {
                // Only a login success triggers a refetch; other actions and non-Action events are
                // ignored.
                LoginAuthPopup.Action.ACTION_LOGIN_SUCCESS -> {
                    //用户信息更新
                    mUser?.run {
                        viewModel.userInfo(id)
                    }
                }
                else -> {
                }
            }
        }
    }

    /**
     * Fills the profile from a fetched UserInfo. A follow_status of 0 shows the follow button as
     * 关注 and 2 as 回关; any value other than 0 to 3 leaves the four buttons as they were last set.
     */
    private fun fillData(userInfo: UserInfo) {
        requireView().findViewById<TextView>(R.id.tvUserInfoName).text = userInfo.nickname
        requireView().findViewById<TextView>(R.id.tvUserInfoId).text = "ID：${userInfo.id}"
        requireView().findViewById<TextView>(R.id.tvUserInfoDesc).text =
            if (userInfo.introduction.isNullOrEmpty()) "个人简介" else userInfo.introduction
        requireView().findViewById<TextView>(R.id.tvUserInfoGreat).text = "${userInfo.video_likes}"
        requireView().findViewById<TextView>(R.id.tvUserInfoFollows).text = "${userInfo.follows}"
        requireView().findViewById<TextView>(R.id.tvUserInfoFans).text = "${userInfo.fans}"

        requireView().findViewById<ImageView>(R.id.ivUserInfoAvatar).loadCircleImage(userInfo.avatar)
        // Whose profile this is comes from the argument User, not from the fetched UserInfo. With
        // no argument user, the four buttons keep their previous visibility.
        mUser?.run {
            if (this.who == User.Who.USER_ME) {
                //自己
                requireView().findViewById<TextView>(R.id.tvUserInfoEditing).visibility = View.VISIBLE
                requireView().findViewById<TextView>(R.id.tvUserInfoFollowClose).visibility = View.GONE
                requireView().findViewById<TextView>(R.id.tvUserInfoFollowConfirm).visibility = View.GONE
                requireView().findViewById<TextView>(R.id.tvUserInfoFollowEach).visibility = View.GONE
            } else {
                //0未关注,1已关注,2粉丝,3互相关注
                if (userInfo.follow_status == 1) {
                    //已关注
                    requireView().findViewById<TextView>(R.id.tvUserInfoEditing).visibility = View.GONE
                    requireView().findViewById<TextView>(R.id.tvUserInfoFollowClose).visibility = View.VISIBLE
                    requireView().findViewById<TextView>(R.id.tvUserInfoFollowConfirm).visibility = View.GONE
                    requireView().findViewById<TextView>(R.id.tvUserInfoFollowEach).visibility = View.GONE
                } else if (userInfo.follow_status == 0 || userInfo.follow_status == 2) {
                    //未关注,粉丝
                    requireView().findViewById<TextView>(R.id.tvUserInfoEditing).visibility = View.GONE
                    requireView().findViewById<TextView>(R.id.tvUserInfoFollowClose).visibility = View.GONE
                    requireView().findViewById<TextView>(R.id.tvUserInfoFollowConfirm).visibility = View.VISIBLE
                    requireView().findViewById<TextView>(R.id.tvUserInfoFollowConfirm).text =
                        if (userInfo.follow_status == 0) "关注" else "回关"
                    requireView().findViewById<TextView>(R.id.tvUserInfoFollowEach).visibility = View.GONE
                } else if (userInfo.follow_status == 3) {
                    //互相关注
                    requireView().findViewById<TextView>(R.id.tvUserInfoEditing).visibility = View.GONE
                    requireView().findViewById<TextView>(R.id.tvUserInfoFollowClose).visibility = View.GONE
                    requireView().findViewById<TextView>(R.id.tvUserInfoFollowConfirm).visibility = View.GONE
                    requireView().findViewById<TextView>(R.id.tvUserInfoFollowEach).visibility = View.VISIBLE
                }
            }
        }
    }

    /**
     * Draws only what the argument User carries: name, id, introduction and avatar, with no like,
     * follow or fan counts. On the own profile it shows just the edit button. For anyone else it
     * hides all four buttons, since the follow state is known only from the fetched UserInfo.
     */
    private fun fillData(user: User) {
        requireView().findViewById<TextView>(R.id.tvUserInfoName).text = user.nickname
        requireView().findViewById<TextView>(R.id.tvUserInfoId).text = "ID：${user.id}"
        requireView().findViewById<TextView>(R.id.tvUserInfoDesc).text =
            if (user.introduction.isNullOrEmpty()) "个人简介" else user.introduction

        requireView().findViewById<ImageView>(R.id.ivUserInfoAvatar).loadCircleImage(user.avatar)
        if (user.who == User.Who.USER_ME) {
            //自己
            requireView().findViewById<TextView>(R.id.tvUserInfoEditing).visibility = View.VISIBLE
            requireView().findViewById<TextView>(R.id.tvUserInfoFollowClose).visibility = View.GONE
            requireView().findViewById<TextView>(R.id.tvUserInfoFollowConfirm).visibility = View.GONE
            requireView().findViewById<TextView>(R.id.tvUserInfoFollowEach).visibility = View.GONE
        } else {
            requireView().findViewById<TextView>(R.id.tvUserInfoEditing).visibility = View.GONE
            requireView().findViewById<TextView>(R.id.tvUserInfoFollowClose).visibility = View.GONE
            requireView().findViewById<TextView>(R.id.tvUserInfoFollowConfirm).visibility = View.GONE
            requireView().findViewById<TextView>(R.id.tvUserInfoFollowEach).visibility = View.GONE
        }
    }

    companion object {
        private const val EXTRA_NAME_USER_INFO = "EXTRA_NAME_USER_INFO"

        /**
         * Shared by every instance. Its size sets the pager's page count, and each entry is that
         * page's tab title.
         */
        val videoTabs = mutableListOf("作品", "喜欢")

        fun newInstance(user: User): UserInfoFragment {
            val args = Bundle()
            // Stores the User as a Serializable argument, which mUser later reads back.
            args.putSerializable(EXTRA_NAME_USER_INFO, user)
            val fragment = UserInfoFragment()
            fragment.arguments = args
            return fragment
        }
    }
}
