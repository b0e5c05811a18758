package com.module.lemlin.mode

import android.os.Bundle
import android.view.View
import androidx.lifecycle.ViewModel
import com.module.lemlin.base.BaseAbstractFragment

/**
 * Fragment with a view model, reached as viewModel or getViewModel(). initViewMode() runs once the view exists,
 * so observers can use viewLifecycleOwner.
 */
abstract class ViewModeFragment<VM : ViewModel> : BaseAbstractFragment() {

    @get:JvmName("viewModelProperty")
    val viewModel: VM by lazy { viewModel() }

    fun getViewModel(): VM = viewModel

    abstract fun viewModel(): VM

    abstract fun initViewMode()

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        initViewMode()
    }
}
