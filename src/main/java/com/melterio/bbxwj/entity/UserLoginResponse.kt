/*
 * Wraps a UserLogin payload as data on top of the HttpServiceData base type.
 */
package com.melterio.bbxwj.entity

import com.module.lemlin.rxhttp.HttpServiceData

data class UserLoginResponse(
    val data: UserLogin
) : HttpServiceData()
