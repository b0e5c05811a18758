package com.melterio.bbxwj.entity

/**
 * desc is the string carried in the type field of socket requests and responses.
 */
enum class SocketType(val desc: String) {
    // 登陆成功
    LOGIN_SUCCESSFUL("login_successful"),

    // 发送成功
    SEND_SUCCESS("send_success"),

    // 发送失败
    SEND_FAILED("send_failed"),

    // 接受消息
    RECEIVE("receive"),

    // 登陆
    LOGIN("login"),

    // 发送消息
    SEND("send")
}
