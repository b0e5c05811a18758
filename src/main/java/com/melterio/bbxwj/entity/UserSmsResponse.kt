/*
 * Response whose data is typed Any, so the shape of its payload is left unchecked.
 */
package com.melterio.bbxwj.entity

import com.module.lemlin.rxhttp.HttpServiceData

data class UserSmsResponse(
    var data: Any
) : HttpServiceData()
