package com.module.lemlin.rxhttp

import rxhttp.wrapper.exception.HttpStatusCodeException

/**
 * 接口返回的公共字段: code 200 and 201 mean success, msg is the server's message.
 */
open class HttpServiceData {
    var code: Int = 0
    var msg: String = ""
}

/**
 * What a view model publishes for one request.
 */
data class HttpServiceResponse<T>(
    val status: Status,
    val httpData: T? = null,
    val throwable: Throwable? = null
)

/**
 * Request states. Not an enum, so `when` statements may name only the states they handle.
 */
class Status private constructor(private val name: String) {
    override fun toString() = name

    companion object {
        @JvmField val START = Status("START")
        @JvmField val LOADING = Status("LOADING")
        @JvmField val SUCCESS = Status("SUCCESS")
        @JvmField val FAILURE = Status("FAILURE")
    }
}

/**
 * A response whose code is not a success code.
 */
class CustomException(val code: String, val msg: String?) : RuntimeException(msg)

/**
 * The code of a failure: the server's code for a CustomException, the HTTP status for an HTTP error, else -1.
 */
fun getCode(throwable: Throwable): Int = when (throwable) {
    is CustomException -> throwable.code.toIntOrNull() ?: -1
    is HttpStatusCodeException -> throwable.statusCode
    else -> -1
}

/**
 * The message of a failure: the server's msg for a CustomException, else a readable text.
 */
fun getMsg(throwable: Throwable): String? = when (throwable) {
    is CustomException -> throwable.msg
    is java.io.IOException -> "网络连接失败，请稍后重试"
    else -> throwable.message ?: throwable.toString()
}

@JvmName("codeOf")
fun Throwable.getCode(): Int = getCode(this)

@JvmName("msgOf")
fun Throwable.getMsg(): String? = getMsg(this)
