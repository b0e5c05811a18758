/*
 * A view model holding only paging state: page 1, limit 10.
 */
package com.melterio.bbxwj.mode.vm

import android.app.Application
import com.module.lemlin.base.BaseViewModel

class CommentViewModel(application: Application) : BaseViewModel(application) {
    private var page = 1
    private var limit = 10
}
