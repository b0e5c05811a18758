package com.module.lemlin.mode

import android.os.Bundle
import androidx.lifecycle.ViewModel
import com.module.lemlin.base.BaseAbstractActivity

/**
 * Activity with a view model, reached as viewModel or getViewModel(). initViewMode() runs after initView and initData.
 */
abstract class ViewModeActivity<VM : ViewModel> : BaseAbstractActivity() {

    @get:JvmName("viewModelProperty")
    val viewModel: VM by lazy { viewModel() }

    fun getViewModel(): VM = viewModel

    abstract fun viewModel(): VM

    abstract fun initViewMode()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        initViewMode()
    }
}
