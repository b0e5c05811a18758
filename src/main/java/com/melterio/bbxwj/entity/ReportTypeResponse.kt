/*
 * Wraps a list of report types. The data list defaults to a new, empty mutable list.
 */
package com.melterio.bbxwj.entity

import com.module.lemlin.rxhttp.HttpServiceData

data class ReportTypeResponse(
    val `data`: MutableList<ReportType> = mutableListOf()
) : HttpServiceData()
