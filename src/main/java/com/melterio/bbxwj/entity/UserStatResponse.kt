package com.melterio.bbxwj.entity

import com.module.lemlin.rxhttp.HttpServiceData

/**
 * The last seven days, oldest first.
 */
data class UserStatResponse(
    val `data`: MutableList<UserStat> = mutableListOf()
) : HttpServiceData()
