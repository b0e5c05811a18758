/*
 * Wraps a mutable FeedbackType list, empty by default, as the data payload of an HttpServiceData
 * subclass.
 */
package com.melterio.bbxwj.entity

import com.module.lemlin.rxhttp.HttpServiceData

data class FeedbackTypeResponse(
    val data: MutableList<FeedbackType> = mutableListOf()
) : HttpServiceData()
