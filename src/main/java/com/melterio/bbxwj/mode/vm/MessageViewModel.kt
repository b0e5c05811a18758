/*
 * Fetches message-centre data over HTTP and hands each result to its own LiveData. The summary,
 * the detail screens and chat are one-shot calls; announcements, system messages, likes, comments
 * and replies are paged. Each request is built by a same-named API function that takes a
 * ViewModelSubscribe bound to the matching LiveData, and the handle it returns is added to
 * dispose. All five paged lists share one page counter, so each list must be opened with a
 * non-load-more call, which resets page to 1, before any load-more calls follow.
 */
package com.melterio.bbxwj.mode.vm

import android.app.Application

import androidx.lifecycle.MutableLiveData

import com.melterio.bbxwj.entity.AnnouncementDetailsResponse
import com.melterio.bbxwj.entity.AnnouncementResponse
import com.melterio.bbxwj.entity.ChatIndexResponse
import com.melterio.bbxwj.entity.ChatListResponse
import com.melterio.bbxwj.entity.MessageCommentResponse
import com.melterio.bbxwj.entity.MessageInfoResponse
import com.melterio.bbxwj.entity.MessageLikeResponse
import com.melterio.bbxwj.entity.MessageReplyResponse
import com.melterio.bbxwj.entity.MessageSystemDetailsResponse
import com.melterio.bbxwj.entity.MessageSystemResponse
import com.melterio.bbxwj.mode.api.messageAnnouncements
import com.melterio.bbxwj.mode.api.messageAnnouncementsDetails
import com.melterio.bbxwj.mode.api.messageChatIndex
import com.melterio.bbxwj.mode.api.messageChatList
import com.melterio.bbxwj.mode.api.messageComment
import com.melterio.bbxwj.mode.api.messageInfo
import com.melterio.bbxwj.mode.api.messageLike
import com.melterio.bbxwj.mode.api.messageReply
import com.melterio.bbxwj.mode.api.messageSystem
import com.melterio.bbxwj.mode.api.messageSystemDetails
import com.module.lemlin.base.BaseViewModel
import com.module.lemlin.mode.ViewModelSubscribe
import com.module.lemlin.rxhttp.HttpServiceResponse

class MessageViewModel(application: Application) : BaseViewModel(application) {

    /**
     * Next page number to request, shared by every paged list below. It only advances after a
     * successful response, so a failed request leaves it unchanged and the next call asks for the
     * same page again.
     */
    var page = 1
    /**
     * Page size sent with every paged request; nothing here changes it.
     */
    var limit = 10

    /**
     * Each LiveData below receives the wrapped response of one request type through the
     * ViewModelSubscribe it is passed to, so observers read results here rather than from return
     * values.
     */
    val messageInfoLiveData = MutableLiveData<HttpServiceResponse<MessageInfoResponse>>()
    val messageAnnouncementsLiveData = MutableLiveData<HttpServiceResponse<AnnouncementResponse>>()
    val messageAnnouncementsDetailsLiveData = MutableLiveData<HttpServiceResponse<AnnouncementDetailsResponse>>()
    val messageSystemLiveData = MutableLiveData<HttpServiceResponse<MessageSystemResponse>>()
    val messageSystemDetailsLiveData = MutableLiveData<HttpServiceResponse<MessageSystemDetailsResponse>>()
    val messageLikeLiveData = MutableLiveData<HttpServiceResponse<MessageLikeResponse>>()
    val messageCommentLiveData = MutableLiveData<HttpServiceResponse<MessageCommentResponse>>()
    val messageReplyLiveData = MutableLiveData<HttpServiceResponse<MessageReplyResponse>>()
    val chatIndexLiveData = MutableLiveData<HttpServiceResponse<ChatIndexResponse>>()
    val chatListLiveData = MutableLiveData<HttpServiceResponse<ChatListResponse>>()


    /**
     * 消息数据
     */
    fun messageInfo() {
        // The API call returns a subscription handle, and adding it to dispose keeps it with the
        // other requests held by this view model. The anonymous subclass overrides nothing, so
        // results reach messageInfoLiveData unchanged.
        dispose.add(messageInfo(object : ViewModelSubscribe<MessageInfoResponse>(messageInfoLiveData) {}))
    }

    /**
     * 公告列表
     */
    fun messageAnnouncements(isLoadMore: Boolean = false) {
        // A fresh load restarts at page 1, while a load-more keeps the current counter. Example:
        // after two successful loads page is 3, so a load-more fetches page 3; if that fails, page
        // stays 3 for the retry.
        if (!isLoadMore)
            page = 1
        // page and limit are sent as strings, for example "1" and "10" on a fresh load.
        dispose.add(messageAnnouncements(page.toString(), limit.toString(),
            object : ViewModelSubscribe<AnnouncementResponse>(messageAnnouncementsLiveData) {
                override fun onSuccess(resp: AnnouncementResponse) {
                    // Read before page++ below. A first load sends page 1, so loadMore is false
                    // and page becomes 2. The next load-more sends page 2 and flags true.
                    resp.loadMore = page > 1
                    super.onSuccess(resp)
                    // The counter moves only here, after the response has been handed on, so a
                    // page is counted only once a response has arrived.
                    page++
                }
            }))
    }

    /**
     * 公告详情
     */
    fun messageAnnouncementsDetails(announcementId: Int) {
        // One-shot fetch: the id is sent as a string and no paging state is touched.
        dispose.add(
            messageAnnouncementsDetails(
                announcementId.toString(),
                object :
                    ViewModelSubscribe<AnnouncementDetailsResponse>(messageAnnouncementsDetailsLiveData) {}))
    }

    /**
     * 系统消息列表
     */
    fun messageSystem(isLoadMore: Boolean = false) {
        // Paging works as in the announcements list, on the same shared counter, so a load-more
        // here continues from whatever page the last paged list left.
        if (!isLoadMore)
            page = 1
        dispose.add(messageSystem(page.toString(), limit.toString(),
            object : ViewModelSubscribe<MessageSystemResponse>(messageSystemLiveData) {
                override fun onSuccess(resp: MessageSystemResponse) {
                    // Set before super.onSuccess, so the flag is already on the response when it
                    // is handed on.
                    resp.loadMore = page > 1
                    super.onSuccess(resp)
                    page++
                }
            }))
    }

    /**
     * 系统消息详情
     */
    fun messageSystemDetails(messageId: Int) {
        dispose.add(
            messageSystemDetails(
                messageId.toString(),
                object : ViewModelSubscribe<MessageSystemDetailsResponse>(messageSystemDetailsLiveData) {}))
    }

    /**
     * 点赞列表
     */
    fun messageLike(isLoadMore: Boolean = false) {
        if (!isLoadMore)
            page = 1
        dispose.add(
            messageLike(page.toString(), limit.toString(),
                object : ViewModelSubscribe<MessageLikeResponse>(messageLikeLiveData) {
                    override fun onSuccess(resp: MessageLikeResponse) {
                        // Same order as above: loadMore is true only when the fetched page was
                        // above 1.
                        resp.loadMore = page > 1
                        super.onSuccess(resp)
                        page++
                    }
                }))
    }

    /**
     * 评论列表
     */
    fun messageComment(isLoadMore: Boolean = false) {
        if (!isLoadMore)
            page = 1
        dispose.add(
            messageComment(page.toString(), limit.toString(),
                object : ViewModelSubscribe<MessageCommentResponse>(
                    messageCommentLiveData
                ) {
                    override fun onSuccess(resp: MessageCommentResponse) {
                        // Same order as above: loadMore is true only when the fetched page was
                        // above 1.
                        resp.loadMore = page > 1
                        super.onSuccess(resp)
                        page++
                    }
                }))
    }

    /**
     * 回复列表
     */
    fun messageReply(isLoadMore: Boolean = false) {
        if (!isLoadMore)
            page = 1
        dispose.add(
            messageReply(page.toString(), limit.toString(),
                object : ViewModelSubscribe<MessageReplyResponse>(messageReplyLiveData) {
                    override fun onSuccess(resp: MessageReplyResponse) {
                        // Same order as above: loadMore is true only when the fetched page was
                        // above 1.
                        resp.loadMore = page > 1
                        super.onSuccess(resp)
                        page++
                    }
                }))
    }

    /**
     * 聊天列表
     */
    fun messageChatIndex() {
        // The chat index takes no paging arguments. chatListLiveData is filled separately by
        // messageChatList for a single user id.
        dispose.add(
            messageChatIndex(
                object : ViewModelSubscribe<ChatIndexResponse>(chatIndexLiveData) {}))
    }

    /**
     * 聊天列表详情
     */
    fun messageChatList(userId: Int) {
        // The user id is sent as a string and the result replaces whatever chatListLiveData held
        // before.
        dispose.add(
            messageChatList(
                userId.toString(),
                object : ViewModelSubscribe<ChatListResponse>(chatListLiveData) {}))
    }

}
