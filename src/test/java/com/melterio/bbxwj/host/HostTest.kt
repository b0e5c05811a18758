package com.melterio.bbxwj.host

import android.app.Activity
import android.content.Intent
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.view.WindowManagerGlobal
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.blankj.utilcode.util.SPStaticUtils
import com.melterio.bbxwj.AppTest
import org.junit.After
import org.junit.Before
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import java.time.Duration

/** Helpers of the main screen and side drawer tests. */
abstract class HostTest : AppTest() {

    private val controllers = mutableListOf<ActivityController<*>>()

    @Before
    fun agreed() = SPStaticUtils.put("SPS_USER_AGREE", true)

    @After
    fun closeActivities() {
        controllers.reversed().forEach { runCatching { it.pause().stop().destroy() } }
    }

    fun mobile() = "136" + (10000000..99999999).random()

    fun <T : Activity> start(cls: Class<T>, intent: Intent? = null): T =
        Robolectric.buildActivity(cls, intent).also { controllers += it }.setup().get()

    /** Starts the activity that [from] started last, checking its class. */
    fun <T : Activity> follow(from: Activity, cls: Class<T>): T {
        val intent = shadowOf(from).nextStartedActivity
        assert(intent.component?.className == cls.name) { "started ${intent.component}" }
        return start(cls, intent)
    }

    /** Waits with the clock moving, so layout passes and animations run too. */
    fun settle(cond: () -> Boolean) = waitUntil { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50)); cond() }

    /** Ids of the user's videos of a my_videos status. */
    fun myVideos(token: String, status: Int): List<Int> =
        api("/api/user/my_videos", token, "status" to status, "limit" to 100).getAsJsonObject("data")
            .getAsJsonArray("data").map { it.asJsonObject["id"].asInt }

    /** Adds a video with [act] (1 publish, 2 video draft box, 3 private draft box). */
    fun addVideo(token: String, act: Int, description: String) {
        api("/api/video/add", token, "cate_id" to 1, "description" to description, "main_image" to "/files/cover1.png",
            "path" to "/files/video1.mp4", "type" to 1, "act" to act)
    }

    /**
     * A view of the top-most popup window that holds [id]. The tree is walked by hand: findViewById stops at the
     * popup's inner window root, which BasePopup wraps in its own root view.
     */
    fun <T : View> pop(id: Int): T {
        fun find(v: View): View? = if (v.id == id) v else (v as? ViewGroup)?.let { g -> (0 until g.childCount).firstNotNullOfOrNull { find(g.getChildAt(it)) } }
        var v: View? = null
        settle { v = WindowManagerGlobal.getInstance().windowViews.reversed().firstNotNullOfOrNull { find(it) }; v?.isShown == true }
        @Suppress("UNCHECKED_CAST")
        return v as T
    }

    fun text(v: View?) = (v as? TextView)?.text?.toString()

    /** The item view of [position], once laid out. */
    fun row(rv: RecyclerView, position: Int): View {
        settle { relayoutStuck(rv); rv.findViewHolderForAdapterPosition(position) != null }
        return rv.findViewHolderForAdapterPosition(position)!!.itemView
    }

    /**
     * A layout request that a page's list made while its pager was building it can stop at an ancestor that is
     * already marked, below a pager that is not, and then no pass ever comes (seen under Robolectric after going
     * back to a pager's first page). The highest marked view is measured and laid out as the next pass would.
     */
    private fun relayoutStuck(v: View) {
        var top = v
        while ((top.parent as? View)?.isLayoutRequested == true) top = top.parent as View
        if (!top.isLayoutRequested || top.parent !is View) return
        top.measure(View.MeasureSpec.makeMeasureSpec(top.width, View.MeasureSpec.EXACTLY),
            View.MeasureSpec.makeMeasureSpec(top.height, View.MeasureSpec.EXACTLY))
        top.layout(top.left, top.top, top.right, top.bottom)
    }
}
