/*
 * Wraps a CommonPhone as the data payload of an HttpServiceData subclass.
 */
package com.melterio.bbxwj.entity

import com.module.lemlin.rxhttp.HttpServiceData

data class CommonPhoneResponse(
    val data: CommonPhone
) : HttpServiceData()
