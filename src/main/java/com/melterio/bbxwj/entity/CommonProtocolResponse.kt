/*
 * Carries a single non-null string as the data payload of an HttpServiceData subclass.
 */
package com.melterio.bbxwj.entity

import com.module.lemlin.rxhttp.HttpServiceData

data class CommonProtocolResponse(
    val data: String
) : HttpServiceData()
