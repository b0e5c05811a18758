/*
 * Service response whose data payload is a single UserInfo profile.
 */
package com.melterio.bbxwj.entity

import com.module.lemlin.rxhttp.HttpServiceData

data class UserInfoResponse(val data: UserInfo) : HttpServiceData();
