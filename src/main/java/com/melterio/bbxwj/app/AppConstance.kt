/*
 * Shared string constants; RZApplication reads the saved token and current-user JSON from
 * preferences under TOKEN and USER_INFO_ME.
 */
package com.melterio.bbxwj.app

//SP
internal const val USER_INFO = "user_info"

internal const val USER_INFO_ME = "user_info_me"

internal const val TOKEN = "token"

//微信appid
const val WX_APP_ID = "YOUR_WX_APP_ID"

internal const val URL_IMAGE = "http://images.example"

/**
 * 唯一标识
 */
internal const val KEY_NAME_UUID_IMEI = "KEY_NAME_UUID_IMEI"
