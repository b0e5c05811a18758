/*
 * Wraps a single MessageSystemDetails as the data of an HttpServiceData response.
 */
package com.melterio.bbxwj.entity

import com.module.lemlin.rxhttp.HttpServiceData

data class MessageSystemDetailsResponse(
    val data: MessageSystemDetails
) : HttpServiceData()
