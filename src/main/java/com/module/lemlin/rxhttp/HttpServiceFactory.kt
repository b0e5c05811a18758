/*
 * Builds OkHttp clients with 30-second write, read and connect timeouts, and opens WebSockets on
 * them. In debug builds the HTTP client gets LoggingInterceptor, which logs each request's URL and
 * body, then the response's URL, elapsed time, headers and body. Octet-stream bodies are treated
 * as file transfers and are not read. create passes false to client, so WebSocket connections
 * never carry the logging interceptor.
 */
package com.module.lemlin.rxhttp

import com.blankj.utilcode.util.AppUtils
import com.blankj.utilcode.util.LogUtils
import java.io.IOException
import java.util.Locale
import java.util.concurrent.TimeUnit
import okhttp3.Interceptor
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import okio.Buffer

object HttpServiceFactory {

    private const val HTTP_TIMEOUT = 30L

    /**
     * Returns the builder rather than a built client so a caller can add more settings. The
     * interceptor is added only when isInterceptor is true and the app is a debug build.
     */
    private fun client(isInterceptor: Boolean = true): OkHttpClient.Builder {
        val builder = OkHttpClient.Builder()
        builder.writeTimeout(HTTP_TIMEOUT, TimeUnit.SECONDS)//设置 写超时
        builder.readTimeout(HTTP_TIMEOUT, TimeUnit.SECONDS)//设置 读超时
        builder.connectTimeout(HTTP_TIMEOUT, TimeUnit.SECONDS)//设置 连接超时
        //调试模式下添加拦截器，方便http测试
        if (isInterceptor && AppUtils.isAppDebug()) {
            //添加公共响应和请求报文的拦截器
            builder.addInterceptor(LoggingInterceptor())
        }
        return builder
    }

    fun create(listener: WebSocketListener, wsUrl: String): WebSocket {
        val request = Request.Builder().url(wsUrl).build()
        return client(false).build().newWebSocket(request, listener)
    }

    /**
     * 日志拦截器
     */
    class LoggingInterceptor : Interceptor {

        /**
         * Content type that marks a body as a file. The literal parses, so the non-null assertion
         * holds.
         */
        private val mediaType = "application/octet-stream".toMediaTypeOrNull()!!

        @Throws(IOException::class)
        override fun intercept(chain: Interceptor.Chain): Response {
            //请求
            val request = chain.request()
            val startTimeNs = System.nanoTime()   //开始时间
            val requestBody = request.body
            val buffer = Buffer()
            // Bodies of this type are not copied into the buffer, so file uploads are never read
            // for logging. A null body leaves the buffer empty.
            if (requestBody?.contentType() != mediaType) {
                requestBody?.writeTo(buffer)
            }
            val strRequest = String.format(
                Locale.CHINA, "发送请求:%s%n" + "请求JSON:%s",
                request.url,
                if (requestBody?.contentType() == mediaType) "This is the file upload" else buffer.readUtf8()//获取json串
            )
            LogUtils.e(strRequest)
            //请求
            val response = chain.proceed(request)
            //响应
            val endTimeNs = System.nanoTime()  //结束时间
            // 创建一个新的响应体以确保response可以被正常读取
            val responseBody = response.peekBody(1048576)
            //打印请求报文信息
            val strResponse = String.format(
                Locale.CHINA, "接收响应:%s%n" + "请求时间:%.1fms%n" + "报文信息:%s" + "返回JSON:%s",
                response.request.url,
                (endTimeNs - startTimeNs) / 1e6,
                response.headers,
                if (responseBody.contentType() == mediaType) "This is the file download" else responseBody.string()
            )
            // The logged body comes from peekBody, a copy of at most 1048576 bytes (1 MiB), so the
            // response returned below still has its body unread. Elapsed time is nanoseconds
            // divided by 1e6, so 12,345,678 ns prints as 12.3ms.
            LogUtils.e(strResponse)
            // 返回一个正常的Response实例
            return response
        }
    }

}
