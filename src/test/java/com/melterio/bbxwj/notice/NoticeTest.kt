/*
 * Tests the message centre, the notice lists, the interaction tabs and one-to-one chat against
 * StubServer. The other side of each chat is a Peer, speaking the protocol over a plain OkHttp
 * WebSocket. The app's process-wide socket is read and reset by reflection on HttpWebSocketUtils.
 * freshProcessSocket drops it before socket tests, and appSocketLoggedIn lets a test wait until it
 * has logged in before the peer writes. answered watches a LiveData so that the peer sends only
 * when no list reload is in flight. Activities started through start are destroyed newest first in
 * close, which also closes every peer socket.
 */
package com.melterio.bbxwj.notice

import android.app.Activity
import android.content.Intent
import android.os.Looper
import android.view.View
import android.webkit.WebView
import android.widget.EditText
import android.widget.RadioButton
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.lifecycle.LiveData
import androidx.recyclerview.widget.RecyclerView
import com.blankj.utilcode.util.SPStaticUtils
import com.chad.library.adapter.base.BaseQuickAdapter
import com.google.android.material.tabs.TabLayout
import com.google.gson.Gson
import com.melterio.bbxwj.AppTest
import com.melterio.bbxwj.R
import com.melterio.bbxwj.app.TOKEN
import com.melterio.bbxwj.main.access.AccessActivity
import com.melterio.bbxwj.main.host.MainActivity
import com.melterio.bbxwj.main.host.MainMsgFragment
import com.melterio.bbxwj.main.host.side.MainSettingActivity
import com.melterio.bbxwj.main.notice.MessageBulletinActivity
import com.melterio.bbxwj.main.notice.MessageChatActivity
import com.melterio.bbxwj.main.notice.MessageDetailsActivity
import com.melterio.bbxwj.main.notice.MessageMutualActivity
import com.melterio.bbxwj.main.notice.MessageMutualFragment
import com.melterio.bbxwj.main.notice.MessageSystemActivity
import com.melterio.bbxwj.util.HttpWebSocketUtils
import com.module.lemlin.rxhttp.HttpServiceResponse
import com.module.lemlin.rxhttp.Status
import com.scwang.smart.refresh.layout.SmartRefreshLayout
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import stubs.server.StubServer
import java.time.Duration
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit

class NoticeTest : AppTest() {

    private val controllers = mutableListOf<ActivityController<*>>()
    /**
     * Each Peer adds itself here in its init block, so close can shut its socket with 1000, the
     * normal-closure code.
     */
    private val peers = mutableListOf<Peer>()

    @After
    fun close() {
        controllers.reversed().forEach { runCatching { it.pause().stop().destroy() } }
        peers.forEach { it.socket.close(1000, null) }
    }

    private fun mobile() = "137" + (10000000..99999999).random()

    private fun <T : Activity> start(cls: Class<T>, intent: Intent? = null): T =
        Robolectric.buildActivity(cls, intent).also { controllers += it }.setup().get()

    /**
     * Reading nextStartedActivity removes that intent from the shadow, so successive calls return
     * the starts in order.
     */
    private fun nextStarted(a: Activity): Intent {
        var intent: Intent? = null
        waitUntil { intent = shadowOf(a).nextStartedActivity; intent != null }
        return intent!!
    }

    private fun RecyclerView.row(position: Int): View {
        // Waits until the row at this position is bound before returning its view.
        waitUntil { findViewHolderForAdapterPosition(position) != null }
        return findViewHolderForAdapterPosition(position)!!.itemView
    }

    private fun View.text(id: Int) = findViewById<TextView>(id).text.toString()

    /**
     * The cast throws if the adapter is not a BaseQuickAdapter.
     */
    private fun RecyclerView.quick() = adapter as BaseQuickAdapter<*, *>

    private fun <T : Fragment> FragmentManager.find(cls: Class<T>): T? = fragments.firstNotNullOfOrNull {
        // A match that is not resumed is skipped and its children are searched instead, so a tab
        // page that is not showing is passed over.
        if (cls.isInstance(it) && it.isResumed) cls.cast(it) else it.childFragmentManager.find(cls)
    }

    /** The app keeps one socket per process; a new process starts without it (an earlier test's user may own it). */
    private val appSocket = HttpWebSocketUtils::class.java.getDeclaredField("mHttpWebSocketUtils").apply { isAccessible = true }

    private fun freshProcessSocket() {
        (appSocket.get(null) as HttpWebSocketUtils?)?.cancel()
        // The held instance is cancelled, then the field is cleared, as a new process would have
        // it.
        appSocket.set(null, null)
    }

    /** Whether the socket that the app holds now has logged in; none is made here. */
    private fun appSocketLoggedIn() = (appSocket.get(null) as HttpWebSocketUtils?)?.let {
        // isLoginSocket is read by reflection, and having no instance counts as not logged in.
        HttpWebSocketUtils::class.java.getDeclaredField("isLoginSocket").apply { isAccessible = true }.getBoolean(it)
    } == true

    /**
     * Whether every request of [data] that started has answered. The screens fetch a whole list again on each
     * socket event, and an older answer that lands after a newer one shows the older list; the peer writes only
     * when none is on its way, and once at least [starts] requests have started after this call.
     */
    private fun answered(data: LiveData<out HttpServiceResponse<*>>, starts: Int = 0): () -> Boolean {
        var open = 0
        // If a request is in flight now, observeForever replays that START at once; starting at -1
        // counts the replay as open but not as a start made after this call.
        var started = if (data.value?.status == Status.START) -1 else 0
        // If an answer is current, its replay is skipped so that open does not fall to -1; with no
        // value, LiveData replays nothing.
        var answerIn = data.value.let { it != null && it.status != Status.START }
        data.observeForever { if (answerIn) answerIn = false else if (it.status == Status.START) { open++; started++ } else open-- }
        // For example, with starts = 2, two sends raise open and started to 2, and two answers
        // bring open back to 0, so the check passes only once the last value is not a START.
        return { open == 0 && started >= starts && data.value.let { it != null && it.status != Status.START } }
    }

    /** The other user, on a plain OkHttp WebSocket speaking the chat protocol. */
    private inner class Peer(mobile: String) : WebSocketListener() {
        /**
         * The peer's account, token and id come from StubServer, not from the app.
         */
        val token = StubServer.login(mobile)
        val id = StubServer.userIdOf(token)!!
        /**
         * The name the app should show for this peer: a fixed prefix plus the last four digits of
         * its mobile.
         */
        val nickname = "用户" + mobile.takeLast(4)
        /**
         * OkHttp calls onMessage on its own reader thread, and expect reads on the test thread, so
         * a blocking queue hands frames across.
         */
        val frames = LinkedBlockingQueue<Map<*, *>>()
        val socket: WebSocket = OkHttpClient().newWebSocket(Request.Builder().url(StubServer.wsUrl).build(), this)

        init {
            peers += this
            // OkHttp queues this login frame until the socket opens; construction blocks until
            // login_successful arrives.
            socket.send(Gson().toJson(mapOf("type" to "login", "user_id" to id.toString(), "token" to token)))
            expect("login_successful")
        }

        override fun onMessage(webSocket: WebSocket, text: String) {
            // pong is plain text rather than JSON, so it is dropped before parsing; Gson turns
            // numbers in the parsed maps into Double.
            if (text != "pong") frames += Gson().fromJson(text, Map::class.java)
        }

        fun send(to: Int, content: String) {
            socket.send(Gson().toJson(mapOf("type" to "send", "content" to content, "msg_type" to "1",
                "object_user_id" to to.toString(), "token" to token, "user_id" to id.toString())))
            // Ids go out as strings, and send returns only after send_success comes back.
            expect("send_success")
        }

        fun expect(type: String): Map<*, *> {
            while (true) {
                // Each poll waits at most 10 seconds; frames of other types are discarded, so a
                // later expect cannot see them.
                val frame = frames.poll(10, TimeUnit.SECONDS) ?: throw AssertionError("no $type frame")
                if (frame["type"] == type) return frame
            }
        }
    }

    @Test
    fun messageCentreShowsLatestNoticesAndConversationsLive() {
        // Dropping the socket makes this test's user the one that logs the app socket in.
        freshProcessSocket()
        val token = loginAs(mobile())
        val peer = Peer(mobile())
        SPStaticUtils.put("SPS_USER_AGREE", true)
        val a = start(MainActivity::class.java)
        a.findViewById<RadioButton>(R.id.rbMainBottomMsg).performClick()
        var f: MainMsgFragment? = null
        waitUntil { f = a.supportFragmentManager.find(MainMsgFragment::class.java); f != null }
        val view = f!!.requireView()
        // The announcement text appearing marks the notices as loaded.
        waitUntil { view.text(R.id.tvMessageAnnouncementContent) == "同城频道上线啦，快来看看身边的精彩视频。" }
        assertEquals("系统将于本周日凌晨进行维护。", view.text(R.id.tvMessageSystemContent))
        // The time shows as two-digit month-day followed by hour:minute.
        assertTrue(view.text(R.id.tvMessageSystemTime).matches(Regex("\\d\\d-\\d\\d \\d\\d:\\d\\d")))

        // The socket started with the main screen receives the peer's message, and the list reloads.
        val chatsAnswered = answered(f!!.viewModel.chatIndexLiveData)
        // The peer writes only after the app socket has logged in and the chat-list reload is
        // answered.
        waitUntil { appSocketLoggedIn() && chatsAnswered() }
        peer.send(StubServer.userIdOf(token)!!, "在吗")
        val rv = view.findViewById<RecyclerView>(R.id.rvMessageChatBody)
        waitUntil { rv.quick().data.size == 1 }
        val row = rv.row(0)
        assertEquals(peer.nickname, row.text(R.id.tvMessageChatName))
        assertEquals("在吗", row.text(R.id.tvMessageChatContent))
        // The conversation row shows the peer's name, the message and a visible unread count of 1.
        assertEquals("1", row.text(R.id.tvMessageChatUnRead))
        assertEquals(View.VISIBLE, row.findViewById<View>(R.id.tvMessageChatUnRead).visibility)

        row.performClick()
        // The row's intent starts the chat, which is titled with the peer's nickname and lists the
        // received message.
        val chat = start(MessageChatActivity::class.java, nextStarted(a))
        assertEquals(peer.nickname, chat.findViewById<TextView>(R.id.tvMessageChatTitle).text.toString())
        val body = chat.findViewById<RecyclerView>(R.id.rvMessageChatBody)
        waitUntil { body.quick().data.size == 1 }
        assertEquals("在吗", body.row(0).text(R.id.tvChatReceiveContent))

        view.findViewById<View>(R.id.clMessageAnnouncement).performClick()
        // Each header entry opens its own list screen; nextStarted consumes each intent in turn.
        assertEquals(MessageBulletinActivity::class.java.name, nextStarted(a).component!!.className)
        view.findViewById<View>(R.id.clMessageSystem).performClick()
        assertEquals(MessageSystemActivity::class.java.name, nextStarted(a).component!!.className)
        view.findViewById<View>(R.id.clMessageInteractive).performClick()
        assertEquals(MessageMutualActivity::class.java.name, nextStarted(a).component!!.className)
    }

    @Test
    fun announcementsListRefreshesAndOpensTheDetail() {
        loginAs(mobile())
        val a = start(MessageBulletinActivity::class.java)
        val rv = a.findViewById<RecyclerView>(R.id.rvMessageBulletinBody)
        waitUntil { rv.quick().data.size == 2 }
        assertEquals("同城频道上线啦，快来看看身边的精彩视频。", rv.row(0).text(R.id.tvMessageBulletinContent))
        // Fewer than a page: the footer is shown and load-more is off.
        assertTrue(rv.quick().hasFooterLayout())
        val layout = a.findViewById<SmartRefreshLayout>(R.id.mSmartRefreshLayout)
        layout.autoRefresh()
        // Advances the looper by 2 s so the refresh animation and its load can run before waiting
        // for the refresh to end.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2000))
        waitUntil { !layout.isRefreshing }
        // The refresh reloads the same two notices rather than appending another two.
        assertEquals(2, rv.quick().data.size)

        rv.row(0).performClick()
        // The row opens the details screen, which loads the notice text into its WebView through
        // loadDataWithBaseURL.
        val d = start(MessageDetailsActivity::class.java, nextStarted(a))
        assertEquals("官方公告", d.findViewById<TextView>(R.id.tvMessageDetailsTitle).text.toString())
        val web = shadowOf(d.findViewById<WebView>(R.id.wvMessageDetailsWeb))
        waitUntil { web.lastLoadDataWithBaseURL != null }
        assertTrue(web.lastLoadDataWithBaseURL.data.contains("同城频道上线啦"))
    }

    @Test
    fun systemMessagesListOpensTheDetail() {
        loginAs(mobile())
        val a = start(MessageSystemActivity::class.java)
        val rv = a.findViewById<RecyclerView>(R.id.rvMessageSystemBody)
        waitUntil { rv.quick().data.size == 2 }
        val row = rv.row(0)
        assertEquals("系统将于本周日凌晨进行维护。", row.text(R.id.tvMessageSystemContent))
        row.performClick()
        val d = start(MessageDetailsActivity::class.java, nextStarted(a))
        assertEquals("系统消息", d.findViewById<TextView>(R.id.tvMessageDetailsTitle).text.toString())
        val web = shadowOf(d.findViewById<WebView>(R.id.wvMessageDetailsWeb))
        waitUntil { web.lastLoadDataWithBaseURL != null }
        assertTrue(web.lastLoadDataWithBaseURL.data.contains("系统将于本周日凌晨进行维护。"))
        // The back arrow finishes the list screen.
        a.findViewById<View>(R.id.ivSMessageBulletinBack).performClick()
        assertTrue(a.isFinishing)
    }

    @Test
    fun errorsShowInTheEmptyViewAndAsToast() {
        // With a blank token the request fails, and its message appears in the empty view.
        SPStaticUtils.put(TOKEN, "")
        val a = start(MessageSystemActivity::class.java)
        val adapter = a.findViewById<RecyclerView>(R.id.rvMessageSystemBody).quick()
        waitUntil { adapter.emptyLayout?.findViewById<TextView>(R.id.tvEmptyNullHint)?.text == "请登录后操作！" }

        loginAs(mobile())
        // No notice exists for 999999, so the details screen shows the server's error as a toast.
        MessageDetailsActivity.openBulletin(a, 999999)
        start(MessageDetailsActivity::class.java, nextStarted(a))
        waitUntil { lastToast() == "公告不存在" }
    }

    @Test
    fun interactionTabsListLikesCommentsAndReplies() {
        loginAs("13800000002") // seed user 阿狸: liked, commented on and replied to
        val a = start(MessageMutualActivity::class.java)
        val tabs = a.findViewById<TabLayout>(R.id.tabMessageMutualStatus)
        assertEquals(listOf("赞", "评论", "回复"), (0 until tabs.tabCount).map { tabs.getTabAt(it)!!.text.toString() })
        val expected = listOf("赞了你的视频", "发表评论：好可爱的猫咪", "回复：谢谢，欢迎来店里尝尝")
        expected.forEachIndexed { tab, content ->
            tabs.getTabAt(tab)!!.select()
            var rv: RecyclerView? = null
            waitUntil {
                // Only the resumed MessageMutualFragment is found, so the page for the selected
                // tab is the one read.
                rv = a.supportFragmentManager.find(MessageMutualFragment::class.java)?.view?.findViewById(R.id.rvMessageMutualBody)
                rv?.quick()?.data?.isNotEmpty() == true
            }
            // Every row is bound and read; the expected content must be among them, in any order.
            val rows = (0 until rv!!.quick().data.size).map { rv!!.row(it).text(R.id.tvMessageMutualContent) }
            assertTrue("$content in $rows", content in rows)
        }
        // A fresh user has no interactions: the empty view.
        loginAs(mobile())
        val empty = start(MessageMutualActivity::class.java)
        var adapter: BaseQuickAdapter<*, *>? = null
        waitUntil {
            adapter = empty.supportFragmentManager.find(MessageMutualFragment::class.java)?.view
                ?.findViewById<RecyclerView>(R.id.rvMessageMutualBody)?.quick()
            adapter?.emptyLayout?.findViewById<TextView>(R.id.tvEmptyNullHint)?.text == "暂无数据"
        }
    }

    @Test
    fun chatSendsOverTheSocketAndReceivesLive() {
        freshProcessSocket()
        val token = loginAs(mobile())
        val peer = Peer(mobile())
        val me = StubServer.userIdOf(token)!!
        // A bare Activity serves only as the context for MessageChatActivity.open, and its next
        // started intent starts the chat.
        val a = start(Activity::class.java)
        MessageChatActivity.open(a, peer.nickname, peer.id)
        val chat = start(MessageChatActivity::class.java, nextStarted(a))
        val input = chat.findViewById<EditText>(R.id.etMessageChatContent)
        val send = chat.findViewById<View>(R.id.ivMessageChatSend)
        val body = chat.findViewById<RecyclerView>(R.id.rvMessageChatBody)

        send.performClick()
        // An empty input is refused locally with a toast.
        waitUntil { lastToast() == "请输入消息！" }

        // The emoji panel inserts at the cursor; back closes the panel first.
        chat.findViewById<View>(R.id.ivMessageChatEmoji).performClick()
        val emoji = chat.findViewById<RecyclerView>(R.id.rvMessageChatEmoji)
        assertEquals(View.VISIBLE, emoji.visibility)
        input.setText("你好")
        input.setSelection(1)
        // The cursor sits after the first character, so the first panel entry lands between the
        // two characters.
        emoji.row(0).performClick()
        assertEquals("你" + String(Character.toChars(128513)) + "好", input.text.toString())
        // Back with the panel open only hides the panel, and the activity keeps running.
        chat.onBackPressed()
        assertEquals(View.GONE, emoji.visibility)
        assertFalse(chat.isFinishing)

        // The first send opens the socket; both taps wait for the login and then go out.
        val text = "你" + String(Character.toChars(128513)) + "好"
        // Each sent message reloads the list; the peer writes only once both reloads are in. The two reloads can
        // answer in either order, so the list is checked after the peer's message has reloaded it once more.
        val listAnswered = answered(chat.viewModel.chatListLiveData, starts = 2)
        send.performClick()
        send.performClick()
        // Both taps have gone out once the input is cleared, and both reloads must be answered
        // before the peer is checked.
        waitUntil { input.text.isEmpty() && listAnswered() }
        repeat(2) {
            val received = peer.expect("receive")
            assertEquals(text, received["content"])
            // Gson delivers user_id as a Double, hence the conversion.
            assertEquals(me.toDouble(), received["user_id"])
        }

        peer.send(me, "收到")
        waitUntil { body.quick().data.size == 3 }
        // Two sent messages come before the peer's reply: rows 0 and 1 are sent and row 2 is
        // received.
        assertEquals(text, body.row(1).text(R.id.tvChatSendContent))
        assertEquals("收到", body.row(2).text(R.id.tvChatReceiveContent))

        // The server refuses a blank text: the toast, and the text stays.
        input.setText("   ")
        send.performClick()
        waitUntil { lastToast() == "发送失败！" }
        assertEquals("   ", input.text.toString())

        // The server closes the socket normally: the next message opens a new one and goes out.
        StubServer.closeChats(me)
        // Waits until the app sees its socket closed, so the next send has to open and log in a
        // new one.
        waitUntil { !appSocketLoggedIn() }
        input.setText("再见")
        send.performClick()
        // The peer receiving the message shows that the new socket logged in and delivered it.
        assertEquals("再见", peer.expect("receive")["content"])
    }

    @Test
    fun afterLogoutAndLoginTheNextAccountReceivesChatLive() {
        freshProcessSocket()
        loginAs(mobile())
        SPStaticUtils.put("SPS_USER_AGREE", true)
        val main = start(MainActivity::class.java)
        // The main screen logs the app socket in for the first account.
        waitUntil { appSocketLoggedIn() }
        main.findViewById<View>(R.id.tvMainSetting).performClick()
        val setting = start(MainSettingActivity::class.java, nextStarted(main))
        setting.findViewById<View>(R.id.tvSettingLogout).performClick()
        // Logging out starts MainActivity again, and that screen is later used to open the chat.
        val next = start(MainActivity::class.java, nextStarted(setting))

        val mobile = mobile()
        val access = start(AccessActivity::class.java)
        access.findViewById<EditText>(R.id.etLoginMobileContent).setText(mobile)
        // The code button becomes enabled once the number is entered, the code field appears after
        // the request, and entering StubServer's code finishes AccessActivity.
        waitUntil { access.findViewById<View>(R.id.tvLoginGetCode).isEnabled }
        access.findViewById<View>(R.id.tvLoginGetCode).performClick()
        waitUntil { access.findViewById<EditText>(R.id.etCheckCodeContent) != null }
        access.findViewById<EditText>(R.id.etCheckCodeContent).setText(StubServer.smsCode(mobile))
        waitUntil { access.isFinishing }

        val peer = Peer(mobile())
        MessageChatActivity.open(next, peer.nickname, peer.id)
        val chat = start(MessageChatActivity::class.java, nextStarted(next))
        val body = chat.findViewById<RecyclerView>(R.id.rvMessageChatBody)
        val listAnswered = answered(chat.viewModel.chatListLiveData)
        waitUntil { appSocketLoggedIn() && listAnswered() }
        // The new account's id, which the peer addresses, is taken from StubServer.login on the
        // same mobile.
        peer.send(StubServer.userIdOf(StubServer.login(mobile))!!, "欢迎回来")
        waitUntil { body.quick().data.size == 1 }
        // The message reaching this chat live shows that after logout the app socket logged in as
        // the second account.
        assertEquals("欢迎回来", body.row(0).text(R.id.tvChatReceiveContent))
    }
}
