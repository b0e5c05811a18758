/*
 * Runs the messages tab. The top bar is moved below the status bar, the chat list is bound to a
 * MessageChatAdapter, and three rows open the bulletin, system and interactive message screens. On
 * each resume and on login success, the view model is asked for both the summary and the chat
 * index; socket events refresh only the chat index. Observers on the two LiveData fields apply
 * only successful results: fillData handles the summary, and the chat index replaces the whole
 * list. Loading and failure leave the view as it was.
 */
package com.melterio.bbxwj.main.host

import android.widget.FrameLayout
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.RecyclerView
import com.blankj.utilcode.util.BarUtils
import com.blankj.utilcode.util.TimeUtils
import com.melterio.bbxwj.R
import com.melterio.bbxwj.entity.MessageInfo
import com.melterio.bbxwj.entity.SocketType
import com.melterio.bbxwj.main.notice.MessageBulletinActivity
import com.melterio.bbxwj.main.notice.MessageChatActivity
import com.melterio.bbxwj.main.notice.MessageMutualActivity
import com.melterio.bbxwj.main.notice.MessageSystemActivity
import com.melterio.bbxwj.main.notice.adapter.MessageChatAdapter
import com.melterio.bbxwj.mode.vm.MessageViewModel
import com.module.lemlin.base.BaseApplication
import com.module.lemlin.mode.ViewModeFragment
import com.module.lemlin.rxhttp.Status
import com.module.lemlin.view.LoginAuthPopup

class MainMsgFragment : ViewModeFragment<MessageViewModel>() {

    companion object {
        fun newInstance(): MainMsgFragment = MainMsgFragment()
    }

    private val mMessageChatAdapter = MessageChatAdapter()

    override fun viewModel(): MessageViewModel {
        return ViewModelProvider(this, ViewModelProvider.AndroidViewModelFactory(
                BaseApplication.INSTANCE)).get(MessageViewModel::class.java)
    }

    override fun initView() {
        requireView().findViewById<FrameLayout>(R.id.frameMessageBar).let {
            BarUtils.addMarginTopEqualStatusBarHeight(it)
        }

        requireView().findViewById<RecyclerView>(R.id.rvMessageChatBody).run {
            adapter = mMessageChatAdapter
        }

        mMessageChatAdapter.setOnItemClickListener { _, _, position ->
            val model = mMessageChatAdapter.getItem(position)
            // Opens a chat with the clicked row's other user, using that user's nickname and id.
            MessageChatActivity.open(requireActivity(), model.object_user.nickname, model.object_user.id)
        }

        requireView().findViewById<ConstraintLayout>(R.id.clMessageAnnouncement).setOnClickListener {
            MessageBulletinActivity.open(requireActivity())
        }

        requireView().findViewById<ConstraintLayout>(R.id.clMessageSystem).setOnClickListener {
            MessageSystemActivity.open(requireActivity())
        }

        requireView().findViewById<ConstraintLayout>(R.id.clMessageInteractive).setOnClickListener {
            MessageMutualActivity.open(requireActivity())
        }
    }

    /**
     * Both requests run on every resume, so the tab reloads whenever the user comes back from a
     * screen it opened.
     */
    override fun onResume() {
        super.onResume()
        viewModel.messageInfo()
        viewModel.messageChatIndex()
    }

    override fun initViewMode() {
        // Observing with viewLifecycleOwner stops delivery once the view is destroyed, so
        // fillData's requireView calls only run while a view exists.
        viewModel.messageInfoLiveData.observe(viewLifecycleOwner, Observer { response ->
            when (response.status) {
                Status.LOADING -> {

                }
                Status.SUCCESS -> {
                    response.httpData?.data?.let { fillData(it) }
                }
                else -> {
                }
            }
        })

        viewModel.chatIndexLiveData.observe(viewLifecycleOwner, Observer { response ->
            when (response.status) {
                Status.LOADING -> {

                }
                Status.SUCCESS -> {
                    response.httpData?.data?.let {
                        // The response replaces the whole list rather than appending to it.
                        mMessageChatAdapter.setNewInstance(it)
                    }
                }
                else -> {
                }
            }
        })
    }

    override fun getLayoutResId(): Int = R.layout.fragment_main_msg

    override fun onEventMainThread(any: Any) {
        if (any is LoginAuthPopup.Action) {
            when (any) {
                LoginAuthPopup.Action.ACTION_LOGIN_SUCCESS -> {
                    viewModel.messageInfo()
                    viewModel.messageChatIndex()
                }
                else -> {
                }
            }
        } else if (any is SocketType) {
            // Any SocketType event refreshes only the chat list, not the announcement or system
            // rows.
            viewModel.messageChatIndex()
        }
    }

    /**
     * Each row's text comes from the first paragraph of its HTML content. A null record, null
     * content or a parse that throws falls back to that row's placeholder text.
     */
    private fun fillData(messageInfo: MessageInfo) {
        // Strip the leading "<p>", the closing "</p>" and the first inner tag from the HTML content
        val strAnnouncement = try {
            messageInfo.last_announcement?.content?.let { content ->
                val indexP = content.indexOf("</p>")
                // Skips the first three characters, taken to be "<p>", and cuts at the first
                // "</p>". For "<p>Hi</p><p>Bye</p>" only "Hi" is kept. If "</p>" is absent, indexP
                // is -1, substring throws, and the catch shows the placeholder.
                val strContent = content.substring(3, indexP)
                val tagStart = strContent.indexOf("<")
                // tagEnd is one past the first ">". If that position lies before tagStart, as in
                // "a>b<c", removeRange throws and the placeholder is used.
                val tagEnd = strContent.indexOf(">") + 1
                // Removes only the first inner tag: "<p><span>Hi</p>" gives "Hi". Text with no
                // inner tag is shown as it is.
                if (tagStart < 0) strContent else strContent.removeRange(tagStart, tagEnd).toString()
            } ?: throw Exception()
        } catch (e: Exception) {
            "暂无最新公告"
        }

        // The latest message goes through the same parse, with its own placeholder.
        val strMessage = try {
            messageInfo.last_message?.content?.let { content ->
                val indexP = content.indexOf("</p>")
                val strContent = content.substring(3, indexP)
                val tagStart = strContent.indexOf("<")
                val tagEnd = strContent.indexOf(">") + 1
                if (tagStart < 0) strContent else strContent.removeRange(tagStart, tagEnd).toString()
            } ?: throw Exception()
        } catch (e: Exception) {
            "暂无最新消息"
        }

        requireView().findViewById<TextView>(R.id.tvMessageAnnouncementContent).text = strAnnouncement
        // createtime is treated as seconds and multiplied by 1000 to give milliseconds. The time
        // is blank only when there is no announcement record at all. A record whose content failed
        // to parse still shows its time next to the placeholder.
        requireView().findViewById<TextView>(R.id.tvMessageAnnouncementTime).text = messageInfo.last_announcement?.let {
            TimeUtils.millis2String(it.createtime.toLong() * 1000, "MM-dd HH:mm")
        } ?: ""
        requireView().findViewById<TextView>(R.id.tvMessageSystemContent).text = strMessage
        requireView().findViewById<TextView>(R.id.tvMessageSystemTime).text = messageInfo.last_message?.let {
            TimeUtils.millis2String(it.createtime.toLong() * 1000, "MM-dd HH:mm")
        } ?: ""
    }
}
