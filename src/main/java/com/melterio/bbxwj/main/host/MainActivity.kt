/*
 * Hosts the app's main screen: a non-swiping four-page pager of home, city, message and mine
 * fragments, switched by bottom radio buttons, and an end-side drawer of menu entries. Each tab
 * click checks what its page needs before switching. The city page needs location permission and
 * sends the resolved area to the view model. The message and mine pages need a non-empty token, or
 * else the login screen opens. A fragment lifecycle callback restyles the status bar and sets the
 * drawer lock mode as each page resumes. Login events and an existing token start the websocket,
 * and commonPhoneLiveData results drive a dial popup.
 */
package com.melterio.bbxwj.main.host

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.graphics.Color
import android.net.Uri
import android.os.Build
import android.provider.Settings
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.RadioButton

import androidx.drawerlayout.widget.DrawerLayout
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentStatePagerAdapter
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProvider

import com.blankj.utilcode.util.BarUtils
import com.blankj.utilcode.util.EncryptUtils
import com.blankj.utilcode.util.SPStaticUtils
import com.melterio.bbxwj.R
import com.melterio.bbxwj.app.KEY_NAME_UUID_IMEI
import com.melterio.bbxwj.app.RZApplication
import com.melterio.bbxwj.main.access.AccessActivity
import com.melterio.bbxwj.main.host.side.MainAttentionActivity
import com.melterio.bbxwj.main.host.side.MainFeedbackActivity
import com.melterio.bbxwj.main.host.side.MainOverviewActivity
import com.melterio.bbxwj.main.host.side.MainSettingActivity
import com.melterio.bbxwj.main.host.side.MainSketchBoxActivity
import com.melterio.bbxwj.main.host.side.MainWorksActivity
import com.melterio.bbxwj.main.video.CameraActivity
import com.melterio.bbxwj.mode.vm.CommonViewModel
import com.melterio.bbxwj.util.HttpWebSocketUtils
import com.melterio.bbxwj.util.LocationUtils
import com.module.lemlin.base.BaseAbstractActivity
import com.module.lemlin.base.BaseApplication
import com.module.lemlin.custom.NoScrollViewPager
import com.module.lemlin.mode.ViewModeActivity
import com.module.lemlin.rxhttp.Status
import com.module.lemlin.rxhttp.getCode
import com.module.lemlin.rxhttp.getMsg
import com.module.lemlin.view.DialogHintPopup
import com.module.lemlin.view.LoginAuthPopup
import com.tbruyelle.rxpermissions3.RxPermissions

import kotlin.collections.mutableListOf

import org.greenrobot.eventbus.EventBus

class MainActivity : ViewModeActivity<CommonViewModel>() {

    companion object {

        /**
         * Starts this screen with a plain intent carrying no extras or flags.
         */
        fun open(activity: Activity) {
            val intent = Intent(activity, MainActivity::class.java)
            activity.startActivity(intent)
        }

    }

    /**
     * Runs when a fragment resumes, so with the pager's resume-only-current behaviour it fires on
     * each page change. Fragments of any other type are ignored.
     */
    private val fragmentLifecycleCallbacks = object : FragmentManager.FragmentLifecycleCallbacks() {

        override fun onFragmentResumed(fm: FragmentManager, fragment: Fragment) {
            super.onFragmentResumed(fm, fragment)
            when (fragment) {
                is MainHomeFragment -> {
                    BarUtils.setStatusBarLightMode(fragment.requireActivity(), false)
                    BarUtils.setStatusBarColor(fragment.requireActivity(), Color.TRANSPARENT)
                    findViewById<DrawerLayout>(R.id.drawerMainBody).setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED)
                }
                is MainCityFragment -> {
                    BarUtils.setStatusBarLightMode(fragment.requireActivity(), false)
                    BarUtils.setStatusBarColor(fragment.requireActivity(), Color.TRANSPARENT)
                    findViewById<DrawerLayout>(R.id.drawerMainBody).setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED)
                }
                is MainMsgFragment -> {
                    // Light mode is true here and on the mine page, but false on the home and city
                    // pages.
                    BarUtils.setStatusBarLightMode(fragment.requireActivity(), true)
                    BarUtils.setStatusBarColor(fragment.requireActivity(), Color.TRANSPARENT)
                    findViewById<DrawerLayout>(R.id.drawerMainBody).setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED)
                }
                is MainMineFragment -> {
                    BarUtils.setStatusBarLightMode(fragment.requireActivity(), true)
                    BarUtils.setStatusBarColor(fragment.requireActivity(), Color.TRANSPARENT)
                    // The mine page is the only one that unlocks the drawer for gestures; the
                    // other three lock it closed. Opening it from code in onClick is not blocked
                    // by the lock mode.
                    findViewById<DrawerLayout>(R.id.drawerMainBody).setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED)
                }
            }
        }

    }

    /**
     * Built lazily on first use. The dial action reads the hotline from the live data's current
     * value when tapped, not from the text the popup was given.
     */
    private val hintPopup: DialogHintPopup by lazy {
        DialogHintPopup(this, {
            val intent = Intent(Intent.ACTION_DIAL)
            val uri = Uri.parse("tel:${viewModel.commonPhoneLiveData.value?.httpData?.data?.customer_hotline}")
            intent.data = uri
            startActivity(intent)
        }, {
            // The second lambda only dismisses. Referring to hintPopup inside its own initializer
            // works because the lambda runs after initialization has finished.
            hintPopup.dismiss()
        })
    }

    override fun viewModel(): CommonViewModel {
        // The view model is scoped to this activity and created with the application-instance
        // factory.
        return ViewModelProvider(this, ViewModelProvider.AndroidViewModelFactory(BaseApplication.INSTANCE)).get(CommonViewModel::class.java)
    }

    override fun stateBar(): BaseAbstractActivity.StatusBar {
        return BaseAbstractActivity.StatusBar(false, android.R.color.transparent, R.color.colorWhite, null)
    }

    override fun initView() {
        // Rewritten on every initView. It stores the MD5 hex of the device id string joined with
        // the build fingerprint under KEY_NAME_UUID_IMEI.
        SPStaticUtils.put(KEY_NAME_UUID_IMEI, EncryptUtils.encryptMD5ToString(Settings.System.getString(contentResolver, Settings.Secure.ANDROID_ID) + Build.FINGERPRINT))
        // The list order fixes the page indices: 0 home, 1 city, 2 message, 3 mine. The click
        // handlers and the check-restore code below hard-code these numbers.
        val fragments = mutableListOf<Fragment>(MainHomeFragment.newInstance(), MainCityFragment.newInstance(), MainMsgFragment.newInstance(), MainMineFragment.newInstance())
        findViewById<NoScrollViewPager>(R.id.vpMainBody).let {
            it.setScrollAnim(false)
            // Only the current page reaches RESUMED with this behaviour, which is what lets the
            // lifecycle callback restyle per page. getItem returns the same four instances each
            // time.
            it.adapter = object : FragmentStatePagerAdapter(supportFragmentManager, BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT) {
                override fun getItem(position: Int): Fragment {
                    return fragments[position]
                }

                override fun getCount(): Int {
                    return fragments.size
                }

                // Pages are never destroyed so each fragment keeps its state.
                override fun destroyItem(container: ViewGroup, position: Int, obj: Any) {

                }
            }
        }
        // Registered recursively, so nested fragments also reach the callback. Only the four page
        // types change anything.
        supportFragmentManager.registerFragmentLifecycleCallbacks(fragmentLifecycleCallbacks, true)
        findViewById<RadioButton>(R.id.rbMainBottomHome).setOnClickListener {
            findViewById<NoScrollViewPager>(R.id.vpMainBody).setCurrentItem(0)
        }
        findViewById<RadioButton>(R.id.rbMainBottomCate).setOnClickListener {
            // RxPermissions emits a single boolean, which is true only when both location
            // permissions are granted.
            RxPermissions(this).request(
                Manifest.permission.ACCESS_COARSE_LOCATION,
                Manifest.permission.ACCESS_FINE_LOCATION
            ).subscribe {
                if (!it) {
                    toast(null, "请到设置中开启位置权限")
                    // The tapped button is already checked by the time this runs. On denial, the
                    // button matching the current page is re-checked. For example, if page 0 is
                    // showing and the city tap is denied, home becomes checked again.
                    findViewById<NoScrollViewPager>(R.id.vpMainBody).let { noScrollViewPager ->
                        if (noScrollViewPager.currentItem == 0) {
                            findViewById<RadioButton>(R.id.rbMainBottomHome).isChecked = true
                        } else if (noScrollViewPager.currentItem == 1) {
                            findViewById<RadioButton>(R.id.rbMainBottomCate).isChecked = true
                        } else if (noScrollViewPager.currentItem == 2) {
                            findViewById<RadioButton>(R.id.rbMainBottomMsg).isChecked = true
                        } else if (noScrollViewPager.currentItem == 3) {
                            findViewById<RadioButton>(R.id.rbMainBottomMine).isChecked = true
                        }
                    }
                } else {
                    // Location is resolved asynchronously. commonDevice is called only when both
                    // the admin area and the sub-admin area are non-empty.
                    LocationUtils.location(this, object : LocationUtils.OnSubAdminAreaListener {
                        override fun onSubAdminArea(adminArea: String?, subAdminArea: String?) {
                            if (adminArea.isNullOrEmpty()) {
                                return
                            }
                            if (subAdminArea.isNullOrEmpty()) {
                                return
                            }
                            viewModel.commonDevice(adminArea, subAdminArea)
                        }
                    })
                    // The page switches right away and does not wait for the location result.
                    findViewById<NoScrollViewPager>(R.id.vpMainBody).setCurrentItem(1)
                }
            }
        }
        findViewById<RadioButton>(R.id.rbMainBottomMsg).setOnClickListener {
            // Without a token, the check is restored to home or city when one of those pages is
            // current, and the login screen opens.
            if (RZApplication.token().isNullOrEmpty()) {
                findViewById<NoScrollViewPager>(R.id.vpMainBody).let { noScrollViewPager ->
                    if (noScrollViewPager.currentItem == 0) {
                        findViewById<RadioButton>(R.id.rbMainBottomHome).isChecked = true
                    } else if (noScrollViewPager.currentItem == 1) {
                        findViewById<RadioButton>(R.id.rbMainBottomCate).isChecked = true
                    }
                }
                AccessActivity.open(this)
            } else {
                findViewById<NoScrollViewPager>(R.id.vpMainBody).setCurrentItem(2)
                // Posts the plain string "stop" on the default EventBus after switching to the
                // message page. The mine tab does the same below.
                EventBus.getDefault().post("stop")
            }
        }
        findViewById<RadioButton>(R.id.rbMainBottomMine).setOnClickListener {
            if (RZApplication.token().isNullOrEmpty()) {
                findViewById<NoScrollViewPager>(R.id.vpMainBody).let { noScrollViewPager ->
                    if (noScrollViewPager.currentItem == 0) {
                        findViewById<RadioButton>(R.id.rbMainBottomHome).isChecked = true
                    } else if (noScrollViewPager.currentItem == 1) {
                        findViewById<RadioButton>(R.id.rbMainBottomCate).isChecked = true
                    }
                }
                AccessActivity.open(this)
            } else {
                findViewById<NoScrollViewPager>(R.id.vpMainBody).setCurrentItem(3)
                EventBus.getDefault().post("stop")
            }
        }
        findViewById<ImageView>(R.id.ivMainVideoRecord).setOnClickListener {
            // All four permissions must be granted. The token check comes only after that, so a
            // user who is not logged in sees the login screen only once permissions are granted.
            RxPermissions(this).request(
                Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.CAMERA,
                Manifest.permission.RECORD_AUDIO
            ).subscribe {
                if (!it) {
                    toast(null, "请到设置中开启相关权限")
                } else {
                    if (RZApplication.token().isNullOrEmpty()) {
                        AccessActivity.open(this)
                    } else {
                        CameraActivity.open(this)
                    }
                }
            }


        }
    }

    /**
     * The websocket starts here only when a token already exists. Otherwise it starts on the
     * login-success event.
     */
    override fun initData() {
        if (!RZApplication.token().isNullOrEmpty()) {
            HttpWebSocketUtils.instance()
        }
    }

    override fun initViewMode() {
        viewModel.commonPhoneLiveData.observe(this, Observer {
            // The code and message both come from the throwable, which may be null, so null values
            // can reach the toast.
            if (it.status == Status.FAILURE) {
                toast(it.throwable?.getCode(), it.throwable?.getMsg())
            }
            if (it.status == Status.SUCCESS) {
                // The popup appears only on SUCCESS with non-null data, and shows and dials the
                // server's customer hotline.
                it.httpData?.data?.let {
                    hintPopup.setText("联系客服", it.customer_hotline ?: "", "拨打", "取消").showPopupWindow()
                }
            }
        })
    }

    override fun onEventMainThread(event: Any) {
        // Only LoginAuthPopup.Action events are handled here. Any other event returns without
        // effect.
        if (event !is LoginAuthPopup.Action) {
            return
        }
        // A login-go action opens the login screen, and a login-success action starts the
        // websocket.
        if (event == LoginAuthPopup.Action.ACTION_LOGIN_GO) {
            AccessActivity.open(this)
        } else if (event == LoginAuthPopup.Action.ACTION_LOGIN_SUCCESS) {
            HttpWebSocketUtils.instance()
        }
    }

    override fun onBackPressed() {
        // Back closes the end drawer first when it is open, and leaves the activity only when the
        // drawer is closed.
        if (findViewById<DrawerLayout>(R.id.drawerMainBody).isDrawerOpen(Gravity.END)) {
            findViewById<DrawerLayout>(R.id.drawerMainBody).closeDrawers()
        } else {
            super.onBackPressed()
        }
    }

    /**
     * Dispatches by view id. Ids that match no branch do nothing.
     */
    fun onClick(view: View) {
        when (view.id) {
            R.id.ivMainMineSide -> {
                findViewById<DrawerLayout>(R.id.drawerMainBody).openDrawer(Gravity.END)
            }
            R.id.tvMainAttention -> {
                MainAttentionActivity.open(this)
            }
            R.id.tvMainWorks -> {
                MainWorksActivity.open(this)
            }
            R.id.tvMainSketchVideo -> {
                // Both draft entries open the same activity; the title and the type number (1
                // here, 2 for the private box) tell them apart.
                MainSketchBoxActivity.open(this, "视频草稿箱", 1)
            }
            R.id.tvMainSketchPrivate -> {
                MainSketchBoxActivity.open(this, "私人草稿箱", 2)
            }
            R.id.tvMainOverview -> {
                MainOverviewActivity.open(this)
            }
            R.id.tvMainContact -> {
                // Calls commonData on the view model. The popup only appears once
                // commonPhoneLiveData, observed in initViewMode, reports SUCCESS with data.
                viewModel.commonData()
            }
            R.id.tvMainFeedback -> {
                MainFeedbackActivity.open(this)
            }
            R.id.tvMainSetting -> {
                MainSettingActivity.open(this)
            }
        }
    }

    override fun getLayoutResId(): Int {
        // Supplies the layout that holds the pager, the bottom buttons and the drawer looked up
        // throughout this class.
        return R.layout.activity_main
    }

}
