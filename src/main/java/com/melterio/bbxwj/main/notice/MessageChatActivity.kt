/*
 * Shows a one-to-one chat screen. Message history with one other user is loaded through
 * MessageViewModel, and new messages go out as JSON over the shared web socket. initData requests
 * the list, and initViewMode shows each successful result sorted by createtime. Socket events
 * reach onEventMainThread, which reloads the list after a successful send or a received message.
 * An emoji grid and the soft keyboard share the bottom area, and the other user's id and the title
 * come from the Intent extras set by open.
 */
package com.melterio.bbxwj.main.notice

import android.app.Activity
import android.content.Intent
import android.view.View
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.blankj.utilcode.util.GsonUtils
import com.blankj.utilcode.util.KeyboardUtils
import com.melterio.bbxwj.R
import com.melterio.bbxwj.app.RZApplication
import com.melterio.bbxwj.entity.SocketSendRequest
import com.melterio.bbxwj.entity.SocketType
import com.melterio.bbxwj.main.notice.adapter.ChatEmojiAdapter
import com.melterio.bbxwj.main.notice.adapter.ChatListAdapter
import com.melterio.bbxwj.mode.vm.MessageViewModel
import com.melterio.bbxwj.util.HttpWebSocketUtils
import com.module.lemlin.base.BaseAbstractActivity
import com.module.lemlin.base.BaseApplication
import com.module.lemlin.mode.ViewModeActivity
import com.module.lemlin.rxhttp.Status

class MessageChatActivity : ViewModeActivity<MessageViewModel>() {
    companion object {
        private const val EXTRA_KEY_TITLE = "EXTRA_KEY_TITLE"
        private const val EXTRA_KEY_USER_ID = "EXTRA_KEY_USER_ID"

        // 表情符号的码点
        private val emojis = mutableListOf(
            128513, 128514, 128515, 128516, 128517, 128518, 128521, 128522, 128523, 128524,
            128525, 128527, 128530, 128531, 128532, 128534, 128536, 128538, 128540, 128541,
            128542, 128544, 128545, 128546, 128547, 128548, 128549, 128552, 128553, 128554,
            128555, 128557, 128560, 128561, 128562, 128563, 128565, 128567, 128568, 128569,
            128570, 128571, 128572, 128573, 128574, 128575, 128576, 128581, 128582, 128583,
            128584, 128585, 128586, 128587, 128588, 128589, 128590, 128591
        )

        /**
         * Start the screen through this method, because the title and the other user's id are read
         * only from these two extras.
         */
        fun open(activity: Activity, title: String, objectUserId: Int) {
            val intent = Intent(activity, MessageChatActivity::class.java)
            intent.putExtra(EXTRA_KEY_TITLE, title)
            intent.putExtra(EXTRA_KEY_USER_ID, objectUserId)
            activity.startActivity(intent)
        }
    }

    private val mChatListAdapter = ChatListAdapter()
    private val mChatEmojiAdapter = ChatEmojiAdapter()

    /**
     * Both getters re-read the intent on every access. A missing extra yields "" for the title or
     * 0 for the id, so loading and sending then use user id 0.
     */
    private val mTitle: String
        get() = intent?.getStringExtra(EXTRA_KEY_TITLE) ?: ""
    private val mObjectUserId: Int
        get() = intent?.getIntExtra(EXTRA_KEY_USER_ID, 0) ?: 0

    override fun getLayoutResId(): Int = R.layout.activity_message_chat

    /**
     * The view model is obtained with this activity as owner, so it outlives configuration changes
     * of this screen.
     */
    override fun viewModel(): MessageViewModel
            = ViewModelProvider(this@MessageChatActivity, ViewModelProvider.AndroidViewModelFactory(BaseApplication.INSTANCE)).get(MessageViewModel::class.java)

    override fun stateBar(): BaseAbstractActivity.StatusBar = BaseAbstractActivity.StatusBar(true, R.color.colorWhite, view = findViewById(R.id.flMessageChatBar))  // 返回状态栏设置

    override fun initView() {
        findViewById<ImageView>(R.id.ivMessageChatBack).setOnClickListener { finish() }
        findViewById<TextView>(R.id.tvMessageChatTitle).text = mTitle

        // The callback gets the keyboard height. Setting it as the bottom bar's margin keeps the
        // input above the keyboard, and a height of 0 resets the margin. The emoji grid is hidden
        // here so that it and the keyboard do not both take the space.
        KeyboardUtils.registerSoftInputChangedListener(this) { height -> // 监听键盘事件
            val params = (findViewById<LinearLayout>(R.id.llMessageChatBottom).layoutParams as LinearLayout.LayoutParams)
            params.bottomMargin = height
            findViewById<LinearLayout>(R.id.llMessageChatBottom).layoutParams = params
            findViewById<RecyclerView>(R.id.rvMessageChatEmoji).visibility = View.GONE
        }

        // stackFromEnd fills the list from the bottom, so a short conversation sits next to the
        // input field.
        val linearLayoutManager = LinearLayoutManager(this).also {
            it.stackFromEnd = true
        }
        findViewById<RecyclerView>(R.id.rvMessageChatBody).layoutManager = linearLayoutManager // 设置布局
        findViewById<RecyclerView>(R.id.rvMessageChatBody).adapter = mChatListAdapter

        // Seven columns, so the 58 code points fill 8 full rows and 2 in a ninth.
        val gridLayoutManager = GridLayoutManager(this, 7).also {
            it.orientation = RecyclerView.VERTICAL
        }
        findViewById<RecyclerView>(R.id.rvMessageChatEmoji).layoutManager = gridLayoutManager // 设置布局
        findViewById<RecyclerView>(R.id.rvMessageChatEmoji).adapter = mChatEmojiAdapter.also { it.setNewInstance(emojis) }
        mChatEmojiAdapter.setOnItemClickListener { _, _, position ->
            val codePointInt = mChatEmojiAdapter.getItem(position)
            // Each listed value is above 0xFFFF, so Character.toChars returns a surrogate pair and
            // a two-char string is inserted at the cursor.
            findViewById<EditText>(R.id.etMessageChatContent).text.insert(findViewById<EditText>(R.id.etMessageChatContent).selectionStart, String(Character.toChars(codePointInt)))
        }
        
        findViewById<ImageView>(R.id.ivMessageChatEmoji).setOnClickListener {
            KeyboardUtils.hideSoftInput(it)
            findViewById<RecyclerView>(R.id.rvMessageChatEmoji).visibility = View.VISIBLE
        }
        findViewById<ImageView>(R.id.ivMessageChatSend).setOnClickListener {
            // Blank-only text passes this check and is sent; only empty text is refused.
            if (findViewById<EditText>(R.id.etMessageChatContent).text.isNullOrEmpty()) {
                toast(message = "请输入消息！")
            } else {
                // With no own user id, the tap does nothing and shows no message.
                val token = RZApplication.token()
                val userIdMe = RZApplication.userInfoMe()?.id ?: return@setOnClickListener
                val content = findViewById<EditText>(R.id.etMessageChatContent).text.toString()
                val objectUserId = mObjectUserId.toString()
                val type = SocketType.SEND.desc
                val userId = userIdMe.toString()
                // The outcome is not returned here. The input is cleared only when a SEND_SUCCESS
                // event arrives, so failed text stays for another try.
                val send = SocketSendRequest(type, content, object_user_id = objectUserId, token = token, user_id = userId)
                // If instance() returns null, nothing is sent and no message is shown.
                HttpWebSocketUtils.instance()?.send(GsonUtils.toJson(send))
            }
        }

    }

    override fun initData() {
        viewModel.messageChatList(mObjectUserId)
    }

    override fun initViewMode() {

        // Only a SUCCESS result with non-null data replaces the list; any other status leaves the
        // shown messages as they are.
        viewModel.chatListLiveData.observe(this@MessageChatActivity, Observer { // 聊天消息列表
            if (it.status == Status.SUCCESS) {
                val data = it.httpData?.data?.data
                if (data != null) {
                    // sortBy sorts the list in place, oldest first, so the newest message lands at
                    // the last index. For example, createtimes 30, 10, 20 become 10, 20, 30.
                    if (data.size > 1) {
                        data.sortBy { chat -> chat.createtime }
                    }
                    mChatListAdapter.setNewInstance(data)
                    findViewById<RecyclerView>(R.id.rvMessageChatBody).layoutManager?.scrollToPosition(mChatListAdapter.itemCount - 1)
                }
            }
        })
    }


    /**
     * Back first closes an open emoji grid and leaves the screen only when the grid is already
     * hidden.
     */
    override fun onBackPressed() {
        if (findViewById<RecyclerView>(R.id.rvMessageChatEmoji).visibility == View.VISIBLE) {
            findViewById<RecyclerView>(R.id.rvMessageChatEmoji).visibility = View.GONE
        } else {
            super.onBackPressed()
        }
    }

    /**
     * Events that are not SocketType, and any SocketType other than the three below, are ignored.
     */
    override fun onEventMainThread(any: Any) {
        if (any is SocketType) {
            when (any) {
                SocketType.SEND_FAILED -> {
                    toast(message = "发送失败！")
                }
                SocketType.SEND_SUCCESS -> {
                    findViewById<EditText>(R.id.etMessageChatContent).text.clear()
                    viewModel.messageChatList(mObjectUserId)
                    findViewById<RecyclerView>(R.id.rvMessageChatBody).scrollToPosition(mChatListAdapter.itemCount - 1)
                }
                SocketType.RECEIVE -> {
                    // A received message triggers a full reload of the conversation rather than an
                    // append.
                    viewModel.messageChatList(mObjectUserId)
                }
                else -> {}
            }
        }
    }


}
