/*
 * Lets the user enter a mobile number to bind and enables the get-code button only when the entry
 * is exactly 11 characters long. The edit text is registered with the shared AccessViewModel, and
 * the button state follows that view model's bind mobile LiveData.
 */
package com.melterio.bbxwj.main.access

import android.widget.TextView
import androidx.lifecycle.ViewModelProvider
import com.melterio.bbxwj.R
import com.melterio.bbxwj.mode.vm.AccessViewModel
import com.module.lemlin.base.BaseApplication
import com.module.lemlin.mode.ViewModeFragment

class BindFragment :
    ViewModeFragment<AccessViewModel>() {

    /**
     * The provider is scoped to the host activity, so the access fragments in that activity share
     * one AccessViewModel instance.
     */
    override fun viewModel(): AccessViewModel {
        return ViewModelProvider(
            requireActivity(),
            ViewModelProvider.AndroidViewModelFactory(BaseApplication.INSTANCE)
        ).get(AccessViewModel::class.java)
    }

    override fun getLayoutResId(): Int {
        return R.layout.fragment_access_bind
    }

    override fun initView() {
        getViewModel().observableEditText(requireView().findViewById(R.id.etBindMobileContent))
    }

    override fun initViewMode() {
        getViewModel().contentMobileBindLiveData.observe(viewLifecycleOwner, { charSequence ->
            requireView().findViewById<TextView>(R.id.tvBindGetCode).isEnabled =
                charSequence.isNullOrEmpty().not() && charSequence.length == 11
        })
    }

    override fun onDestroy() {
        super.onDestroy()
        // That view model outlives this fragment, so its bind state is cleared here when the
        // fragment is destroyed.
        getViewModel().clearLiveDataMobileBind()
    }

    companion object {
        fun newInstance() = BindFragment()
    }
}
