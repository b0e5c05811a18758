/*
 * Carries the message summary as the data of a service response.
 */
package com.melterio.bbxwj.entity

import com.module.lemlin.rxhttp.HttpServiceData

data class MessageInfoResponse(
        val data: MessageInfo
): HttpServiceData()
