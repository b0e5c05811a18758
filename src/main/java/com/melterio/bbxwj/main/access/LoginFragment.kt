/*
 * Lets the user enter a mobile number to log in and enables the get-code button only at exactly 11
 * characters. For example, 10 or 12 characters keep it disabled. The edit text is registered with
 * the activity-scoped AccessViewModel, and the button follows that view model's login mobile
 * LiveData.
 */
package com.melterio.bbxwj.main.access

import android.widget.TextView
import androidx.lifecycle.ViewModelProvider
import com.melterio.bbxwj.R
import com.melterio.bbxwj.mode.vm.AccessViewModel
import com.module.lemlin.base.BaseApplication
import com.module.lemlin.mode.ViewModeFragment

class LoginFragment :
    ViewModeFragment<AccessViewModel>() {

    override fun viewModel(): AccessViewModel {
        return ViewModelProvider(
            requireActivity(),
            ViewModelProvider.AndroidViewModelFactory(BaseApplication.INSTANCE)
        ).get(AccessViewModel::class.java)
    }

    override fun getLayoutResId(): Int {
        return R.layout.fragment_access_login
    }

    override fun initView() {
        getViewModel().observableEditText(requireView().findViewById(R.id.etLoginMobileContent))
    }

    override fun initViewMode() {
        // A null or empty value also leaves the button disabled.
        getViewModel().contentMobileLoginLiveData.observe(viewLifecycleOwner, { charSequence ->
            requireView().findViewById<TextView>(R.id.tvLoginGetCode).isEnabled =
                charSequence.isNullOrEmpty().not() && charSequence.length == 11
        })
    }

    companion object {
        fun newInstance() = LoginFragment()
    }
}
