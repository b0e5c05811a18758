/*
 * Tests the attention lists (follows, fans, mutual) and the works lists by review status, reached
 * from MainActivity's side entries or started directly. Data is set up through api calls and
 * StubServer before any screen starts. Each list is then reached through its pager: page selects
 * the page and finds the fragment's RecyclerView, settle waits for the adapter data, and row lays
 * out one item so its views can be checked and clicked. Clicks that leave the screen are checked
 * through the next started intent, and dialogs are read with pop.
 */
package com.melterio.bbxwj.host

import android.view.View
import android.widget.TextView
import androidx.fragment.app.FragmentActivity
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager.widget.ViewPager
import com.melterio.bbxwj.R
import com.melterio.bbxwj.entity.UserAttention
import com.melterio.bbxwj.entity.VideoDraft
import com.melterio.bbxwj.main.host.MainActivity
import com.melterio.bbxwj.main.host.adpter.AttentionAdapter
import com.melterio.bbxwj.main.host.adpter.VideoWorksAdapter
import com.melterio.bbxwj.main.host.side.MainAttentionActivity
import com.melterio.bbxwj.main.host.side.MainWorksActivity
import com.melterio.bbxwj.main.notice.MessageChatActivity
import com.melterio.bbxwj.main.video.VideoEditingActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import com.scwang.smart.refresh.layout.SmartRefreshLayout
import stubs.server.StubServer

class SideListsTest : HostTest() {

    /** The list of the pager page [position], once its fragment has a view. */
    private fun page(a: FragmentActivity, pager: Int, position: Int, list: Int): RecyclerView {
        // Setting currentItem makes the pager build that page's fragment; the loop then waits for
        // a fragment that has a view and a matching EXTRA_NAME_STATUS argument.
        a.findViewById<ViewPager>(pager).currentItem = position
        var rv: RecyclerView? = null
        settle {
            rv = a.supportFragmentManager.fragments.firstOrNull {
                // Attention pages use the position as the status (0, 1, 2), while works pages add
                // one, so works page 0 is status 1 and page 2 is status 3.
                it.view != null && it.requireArguments().getInt("EXTRA_NAME_STATUS") == position + (if (pager == R.id.vpWorksBody) 1 else 0)
            }?.requireView()?.findViewById(list)
            rv != null
        }
        return rv!!
    }

    @Test
    fun followsFansAndMutualListsWithPrivateMessage() {
        val token = loginAs(mobile())
        val me = StubServer.userIdOf(token)!!
        val friend = StubServer.login(mobile())
        val star = StubServer.login(mobile())
        api("/api/user/follow", token, "user_id" to StubServer.userIdOf(friend)!!)
        api("/api/user/follow", token, "user_id" to StubServer.userIdOf(star)!!)
        api("/api/user/follow", friend, "user_id" to me)
        val main = start(MainActivity::class.java)
        main.findViewById<View>(R.id.tvMainAttention).performClick()
        val a = follow(main, MainAttentionActivity::class.java)
        // Reads the adapter's current user ids; follows is compared as a set because its order is
        // not checked.
        val names = { rv: RecyclerView -> (rv.adapter as AttentionAdapter).data.map(UserAttention::id) }

        val follows = page(a, R.id.vpAttentionBody, 0, R.id.rvAttentionBody)
        settle { names(follows).size == 2 }
        assertEquals(setOf(StubServer.userIdOf(friend), StubServer.userIdOf(star)), names(follows).toSet())
        // A short page is the last one: load-more goes off.
        assertTrue((follows.adapter as AttentionAdapter).hasFooterLayout())
        val fans = page(a, R.id.vpAttentionBody, 1, R.id.rvAttentionBody)
        settle { names(fans) == listOf(StubServer.userIdOf(friend)) }
        // On the fans page the private-message entry is hidden; on the mutual page it shows and
        // opens MessageChatActivity with friend's id in EXTRA_KEY_USER_ID.
        assertEquals(View.GONE, row(fans, 0).findViewById<View>(R.id.tvAttentionPrivate).visibility)

        val mutual = page(a, R.id.vpAttentionBody, 2, R.id.rvAttentionBody)
        settle { names(mutual) == listOf(StubServer.userIdOf(friend)) }
        val private = row(mutual, 0).findViewById<View>(R.id.tvAttentionPrivate)
        assertEquals(View.VISIBLE, private.visibility)
        private.performClick()
        val chat = shadowOf(a).nextStartedActivity
        assertEquals(MessageChatActivity::class.java.name, chat.component?.className)
        assertEquals(StubServer.userIdOf(friend), chat.getIntExtra("EXTRA_KEY_USER_ID", 0))

        // A refresh that comes back empty says so, not loading on.
        api("/api/user/unfollow", friend, "user_id" to me)
        (mutual.parent as SmartRefreshLayout).autoRefresh()
        // After friend unfollows, autoRefresh reloads the mutual list, and the test waits for the
        // empty layout's hint text.
        settle { (mutual.adapter as AttentionAdapter).emptyLayout?.findViewById<TextView>(R.id.tvEmptyNullHint)?.text == "暂无数据" }
    }

    @Test
    fun followListPagesByTwenty() {
        val token = loginAs(mobile())
        // 21 followed users is one more than a page of 20: the first load has no footer, and
        // load-more then adds the single remaining user and the footer.
        repeat(21) { api("/api/user/follow", token, "user_id" to StubServer.userIdOf(StubServer.login(mobile()))!!) }
        val a = start(MainAttentionActivity::class.java)
        val rv = page(a, R.id.vpAttentionBody, 0, R.id.rvAttentionBody)
        val adapter = rv.adapter as AttentionAdapter
        settle { adapter.data.size == 20 }
        assertFalse(adapter.hasFooterLayout())
        (rv.parent as SmartRefreshLayout).autoLoadMore()
        settle { adapter.data.size == 21 && adapter.hasFooterLayout() }
    }

    @Test
    fun worksByStatusDeleteReasonAndEdit() {
        val token = loginAs(mobile())
        addVideo(token, 1, "审核中的作品")
        addVideo(token, 1, "被退回的作品")
        // Both videos are published, then the ids are sorted and destructured, the lower as
        // reviewing and the higher as rejected; StubServer.review marks the higher one false with
        // a reason.
        val (reviewing, rejected) = myVideos(token, 1).sorted()
        StubServer.review(rejected, false, "画面模糊")
        val main = start(MainActivity::class.java)
        main.findViewById<View>(R.id.tvMainWorks).performClick()
        val a = follow(main, MainWorksActivity::class.java)
        val ids = { rv: RecyclerView -> (rv.adapter as VideoWorksAdapter).data.map(VideoDraft::id) }

        // Works page 2 reads status 3 and holds only the rejected video; its row shows
        // llWorksStatus.
        val back = page(a, R.id.vpWorksBody, 2, R.id.rvWorksBody)
        settle { ids(back) == listOf(rejected) }
        val item = row(back, 0)
        assertEquals(View.VISIBLE, item.findViewById<View>(R.id.llWorksStatus).visibility)
        // The reason entry shows the reason text given to StubServer.review in a hint dialog,
        // which is closed before edit is clicked.
        item.findViewById<View>(R.id.tvWorksReason).performClick()
        assertEquals("画面模糊", text(pop(R.id.tvDialogHintMsg)))
        pop<View>(R.id.tvDialogHintConfirm).performClick()
        item.findViewById<View>(R.id.tvWorksEdit).performClick()
        val edit = shadowOf(a).nextStartedActivity
        assertEquals(VideoEditingActivity::class.java.name, edit.component?.className)
        // Edit passes the VideoDraft as a serializable extra, and its id must be the rejected
        // video's.
        assertEquals(rejected, (edit.getSerializableExtra("EXTRA_KEY_VIDEO_DRAFT") as VideoDraft).id)

        val inReview = page(a, R.id.vpWorksBody, 0, R.id.rvWorksBody)
        settle { ids(inReview) == listOf(reviewing) }
        val first = row(inReview, 0)
        // The in-review row hides the status strip, and deleting asks for confirmation first.
        assertEquals(View.GONE, first.findViewById<View>(R.id.llWorksStatus).visibility)
        first.findViewById<View>(R.id.tvWorksDelete).performClick()
        assertEquals("确定删除视频内容，不可修复", text(pop(R.id.tvDialogHintMsg)))
        pop<View>(R.id.tvDialogHintConfirm).performClick()
        // After confirming, both the list and the server's status-1 videos are empty.
        settle { ids(inReview).isEmpty() }
        assertTrue(myVideos(token, 1).isEmpty())
    }
}
