/*
 * Wraps a UserMe payload as data on top of the HttpServiceData base type.
 */
package com.melterio.bbxwj.entity

import com.module.lemlin.rxhttp.HttpServiceData

data class UserMeResponse(
    val data: UserMe
) : HttpServiceData()
