/*
 * Keeps one process-wide WebSocket that logs in with the current user's id and token once opened.
 * Outgoing text is queued until the server confirms login, then flushed, and later text is sent
 * directly. The class is its own listener: onOpen starts a 30-second "ping" heartbeat and sends
 * the login. onMessage turns response types into EventBus posts. onFailure and onClosing reset the
 * login flag and drop the socket, so the next send reconnects.
 */
package com.melterio.bbxwj.util

import android.os.Handler
import android.os.Looper

import com.blankj.utilcode.util.GsonUtils
import com.blankj.utilcode.util.LogUtils
import com.blankj.utilcode.util.NetworkUtils
import com.melterio.bbxwj.app.RZApplication
import com.melterio.bbxwj.entity.SocketLoginRequest
import com.melterio.bbxwj.entity.SocketResponse
import com.melterio.bbxwj.entity.SocketType
import com.module.lemlin.rxhttp.HttpServiceFactory

import java.util.Locale
import java.util.Queue
import java.util.concurrent.ConcurrentLinkedQueue

import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener

import org.greenrobot.eventbus.EventBus

class HttpWebSocketUtils: WebSocketListener() {

    private var isLoginSocket = false

    private var mWebSocket: WebSocket? = null

    private var mWebSocketListener: WebSocketListener? = null

    init {
        connect()
    }

    /**
     * Bound to the looper of the thread that first calls instance(). That thread must have a
     * looper, or the !! throws.
     */
    private val mHandler = Handler(Looper.myLooper()!!)

    private val mRunnable = object : Runnable{
        override fun run() {
            mWebSocket?.send("ping")
            // Reposts itself so pings repeat every DELAY_MILLIS until close() removes the
            // callback.
            mHandler.postDelayed(this, DELAY_MILLIS)
        }
    }

    /**
     * 发送队列
     */
    private val mSendQueue: Queue<String> = ConcurrentLinkedQueue()

    override fun onOpen(webSocket: WebSocket, response: Response) {
        super.onOpen(webSocket, response)
        LogUtils.e(String.format(Locale.CHINA, "onOpen:%s", "WebSocket 已开启"))
        ping()
        login()
    }

    override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) {
        super.onFailure(webSocket, t, response)
        close()
        mWebSocketListener?.onFailure(webSocket, t, response)
        LogUtils.e(String.format(Locale.CHINA, "onFailure:%s", "WebSocket 异常:" + t.message))
    }

    override fun onClosing(webSocket: WebSocket, code: Int, reason: String) {
        super.onClosing(webSocket, code, reason)
        // 服务端正常关闭：答复关闭，下次 send() 重新连接并登录
        close()
    }

    override fun onMessage(webSocket: WebSocket, text: String) {
        super.onMessage(webSocket, text)
        LogUtils.e(String.format(Locale.CHINA, "onMessage:%s", "WebSocket 成功:" + text))
        // Heartbeat replies carry no JSON, so they are dropped before parsing.
        if (text == "pong") return
        try {
            val response = GsonUtils.fromJson(text, SocketResponse::class.java)
            if (response.type == SocketType.LOGIN_SUCCESSFUL.desc) {
                // The flag is set and the queue drained under the same lock that send() uses. So
                // each text is either queued before this flush or sent directly after it, and none
                // is left behind.
                synchronized(mSendQueue) {
                    isLoginSocket = true
                    // poll() returns null when the queue is empty, which breaks the loop. Queued
                    // texts go out in insertion order.
                    while (true) webSocket.send(mSendQueue.poll() ?: break)
                }
            } else if (response.type == SocketType.SEND_SUCCESS.desc) {
                EventBus.getDefault().post(SocketType.SEND_SUCCESS)
            } else if (response.type == SocketType.RECEIVE.desc) {
                EventBus.getDefault().post(SocketType.RECEIVE)
            } else if (response.type == SocketType.SEND_FAILED.desc) {
                EventBus.getDefault().post(SocketType.SEND_FAILED)
            }
        } catch (e: Exception) {
            // Malformed messages end up here, and unknown types post nothing.
            e.printStackTrace()
        }
        NetworkUtils.isAvailableByPingAsync { }
    }

    private fun connect(): WebSocket? {
        // Creates a socket only when none exists, so repeated calls reuse the current connection.
        mWebSocket ?: let {
            mWebSocket = HttpServiceFactory.create(this, mWsUrl)
        }
        return mWebSocket
    }

    fun send(text: String){
        // Recreates a socket dropped by close(). The text then waits in the queue until the new
        // login succeeds.
        mWebSocket ?: let { connect() }
        synchronized(mSendQueue) {
            if (isLoginSocket) {
                mWebSocket?.send(text)
            } else {
                mSendQueue.offer(text)
            }
        }
    }

    fun cancel() {
        mWebSocket?.cancel()
        // 退出登录后，下次 instance() 为新登录的账号重新连接
        mHttpWebSocketUtils = null
    }

    private fun close(){
        isLoginSocket = false
        mHandler.removeCallbacks(mRunnable)
        // 1000 is the normal-closure code. Nulling the field lets connect() open a fresh socket.
        mWebSocket?.close(1000, null)
        mWebSocket = null
    }

    fun login(){
        // With no signed-in user, no login is sent, so queued messages stay queued.
        val infoMe = RZApplication.userInfoMe() ?: return
        val token = RZApplication.token()
        val socketLoginRequest = SocketLoginRequest(user_id = infoMe.id.toString(), token = token)
        if (!isLoginSocket) {
            mWebSocket?.send(GsonUtils.toJson(socketLoginRequest))
        }
    }


    private fun ping(){
        mHandler.postDelayed(mRunnable, DELAY_MILLIS)
    }

    companion object{

        private const val DELAY_MILLIS = 30 * 1000L

        @Volatile
        private var mHttpWebSocketUtils: HttpWebSocketUtils? = null

        private val mWsUrl: String get() = System.getProperty("app.wsUrl") ?: "ws://203.0.113.10:8282"

        fun instance() : HttpWebSocketUtils {
            return mHttpWebSocketUtils ?: synchronized(HttpWebSocketUtils::class.java) {
                mHttpWebSocketUtils ?: let {
                    mHttpWebSocketUtils = HttpWebSocketUtils()
                    return@let mHttpWebSocketUtils!!
                }
            }
        }

    }

}
