/*
 * Shows a splash screen whose image comes from the CommonViewModel splash request, then opens
 * MainActivity after a fixed delay. A failed request finishes the activity at once. The delayed
 * task's isFinishing check then skips navigation. The activity also finishes itself in onStop, so
 * it does not stay in the back stack once it is covered.
 */
package com.melterio.bbxwj.main.access

import androidx.lifecycle.ViewModelProvider
import com.melterio.bbxwj.R
import com.melterio.bbxwj.main.host.MainActivity
import com.melterio.bbxwj.mode.vm.CommonViewModel
import com.module.lemlin.base.BaseApplication
import com.module.lemlin.base.loadCenterImage
import com.module.lemlin.mode.ViewModeActivity
import com.module.lemlin.rxhttp.Status

class SplashActivity : ViewModeActivity<CommonViewModel>() {

    override fun viewModel(): CommonViewModel = ViewModelProvider(
        this,
        ViewModelProvider.AndroidViewModelFactory(BaseApplication.INSTANCE)
    ).get(CommonViewModel::class.java)


    override fun getLayoutResId(): Int {
        return R.layout.activity_splash
    }

    override fun initData() {
        getViewModel().commonSplash()
        // The splash request runs alongside a fixed 1500 ms delay. Navigation follows the delay
        // whether or not the image has loaded, unless the splash has finished by then.
        Thread(Runnable {
            Thread.sleep(1500)
            runOnUiThread { if (!isFinishing) action() }
        }).start()
    }

    override fun initViewMode() {
        getViewModel().commonSplashLiveData.observe(this, { response ->
            if (response.status == Status.FAILURE) finish()
            if (response.status == Status.SUCCESS) {
                // The image is loaded only when a successful response carries data. Without data
                // the image stays empty, but the delay still navigates.
                response.httpData?.data?.run {
                    loadCenterImage(findViewById(R.id.ivSplashImage), this)
                }
            }
        })
    }

    fun action() {
        MainActivity.open(this)
    }

    override fun onStop() {
        super.onStop()
        finish()
    }

}
