/*
 * Drives the video screens of the app end to end under Robolectric, against StubServer, through
 * the real activities, fragments and popup windows. Each test starts an activity through start(),
 * which records its controller so closeActivities can tear it down afterwards. Most tests open
 * MainActivity through main(), take the resumed feed fragment with feed(), bind a row's
 * CustomGSYVideoPlayer with player(), click its controls and poll with waitUntil. Popups live in
 * their own windows, so pop() and popShown() search every window's view tree rather than the
 * activity. Time moves only when idle() advances the main looper clock, so animations and delayed
 * work need it.
 */
package com.melterio.bbxwj.video

import android.Manifest
import android.app.Activity
import android.content.ClipData
import android.content.Intent
import android.net.Uri
import android.os.Looper
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.view.WindowManagerGlobal
import android.widget.EditText
import android.widget.RadioButton
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
import androidx.fragment.app.FragmentManager
import androidx.recyclerview.widget.RecyclerView
import com.blankj.utilcode.util.SPStaticUtils
import com.google.android.material.tabs.TabLayout
import com.melterio.bbxwj.AppTest
import com.melterio.bbxwj.R
import com.melterio.bbxwj.app.TOKEN
import com.melterio.bbxwj.entity.User
import com.melterio.bbxwj.main.host.MainActivity
import com.melterio.bbxwj.main.host.side.MainReportActivity
import com.melterio.bbxwj.main.host.side.MainUserInfoActivity
import com.google.gson.Gson
import com.melterio.bbxwj.entity.VideoListResponse
import com.melterio.bbxwj.main.mine.UserInfoFragment
import com.melterio.bbxwj.main.mine.UserVideoActivity
import com.melterio.bbxwj.main.mine.UserVideoFragment
import com.melterio.bbxwj.main.video.CustomGSYVideoPlayer
import com.melterio.bbxwj.main.video.VideoAdvertisingActivity
import com.melterio.bbxwj.main.video.base.BaseVideoFragment
import com.melterio.bbxwj.main.video.base.VideoCityFragment
import com.melterio.bbxwj.main.video.base.VideoHomeFragment
import com.melterio.bbxwj.main.video.base.VideoUserFragment
import com.melterio.bbxwj.main.video.adapter.DiscussGroupAdapter
import com.melterio.bbxwj.library.view.ScrollPickerView
import com.melterio.bbxwj.popup.BottomPickerPopup
import com.module.lemlin.rxhttp.Status
import com.scwang.smart.refresh.layout.SmartRefreshLayout
import com.scwang.smart.refresh.layout.constant.RefreshState
import com.shuyu.gsyvideoplayer.video.StandardGSYVideoPlayer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import stubs.server.StubServer
import java.io.File
import java.time.Duration

class VideoTest : AppTest() {

    private val controllers = mutableListOf<ActivityController<*>>()

    @After
    fun closeActivities() {
        // Closed newest first, so an activity launched from another one is torn down before its
        // parent; runCatching means a failure on one controller does not keep the rest from
        // closing.
        controllers.reversed().forEach { runCatching { it.pause().stop().destroy() } }
    }

    /**
     * Builds an 11-digit number, "139" plus a random value in 10000000..99999999, for example
     * "13912345678"; tests use it for a new login and as unique text.
     */
    private fun mobile() = "139" + (10000000..99999999).random()

    private fun <T : Activity> start(cls: Class<T>, intent: Intent? = null): T =
        Robolectric.buildActivity(cls, intent).also { controllers += it }.setup().get()

    /** MainActivity on the home page, the agreement already accepted, logged in or not. */
    private fun main(login: Boolean = true): MainActivity {
        SPStaticUtils.put("SPS_USER_AGREE", true)
        // With login false, TOKEN is overwritten instead of logging in, so a session from an
        // earlier test does not carry over.
        if (login) loginAs(mobile()) else SPStaticUtils.put(TOKEN, "")
        return start(MainActivity::class.java)
    }

    /**
     * Depth first: a fragment counts only if it is of the class and resumed; any other fragment is
     * searched through its child manager, so pages that are not resumed are skipped.
     */
    private fun <T : Fragment> FragmentManager.find(cls: Class<T>): T? = fragments.firstNotNullOfOrNull {
        if (cls.isInstance(it) && it.isResumed) cls.cast(it) else it.childFragmentManager.find(cls)
    }

    /** The shown feed fragment, once it lists videos. */
    private fun <T : BaseVideoFragment> feed(a: FragmentActivity, cls: Class<T>): T {
        var f: T? = null
        // The lookup is repeated on each poll because the fragment may not exist yet or may be
        // replaced before its adapter is filled.
        waitUntil { f = a.supportFragmentManager.find(cls); f?.mPlayerAdapter?.data?.isNotEmpty() == true }
        return f!!
    }

    /**
     * Advances the paused main looper clock by ms and runs what becomes due; with 0 it runs only
     * tasks already due.
     */
    private fun idle(ms: Long = 0) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))

    private fun player(f: BaseVideoFragment, position: Int): CustomGSYVideoPlayer {
        // Scrolling makes the RecyclerView bind that row; the adapter only hands out a player for
        // a bound row, hence the wait.
        val rv = f.requireView().findViewById<RecyclerView>(R.id.rvVideoBody)
        rv.scrollToPosition(position)
        waitUntil { f.mPlayerAdapter.getCustomGSYVideoPlayer(position) != null }
        return f.mPlayerAdapter.getCustomGSYVideoPlayer(position)!!
    }

    /**
     * Returns -1 when no loaded video has that id; the tests look up id 2, whose row shows the ad
     * controls.
     */
    private fun position(f: BaseVideoFragment, videoId: Int) = f.mPlayerAdapter.data.indexOfFirst { it.id == videoId }

    /** The view [id] in the top-most window that holds it (popup windows hide theirs from findViewById). */
    private fun search(v: View, id: Int): View? = if (v.id == id) v else
        (v as? ViewGroup)?.let { g -> (0 until g.childCount).firstNotNullOfOrNull { search(g.getChildAt(it), id) } }

    /**
     * True while any window's tree holds a shown view with that id; tests use its negation to wait
     * for a popup to close.
     */
    private fun popShown(id: Int) = WindowManagerGlobal.getInstance().windowViews.any { search(it, id)?.isShown == true }

    @Suppress("UNCHECKED_CAST")
    private fun <T : View> pop(id: Int): T {
        var v: View? = null
        // Windows are searched newest first, so when a popup is reopened the latest instance wins;
        // the wait ends only once that view is shown.
        waitUntil { v = WindowManagerGlobal.getInstance().windowViews.reversed().firstNotNullOfOrNull { search(it, id) }; v?.isShown == true }
        return v as T
    }

    private fun RecyclerView.row(position: Int): View {
        // A ViewHolder exists only after layout binds that position, so rows are polled for, not
        // read at once.
        waitUntil { findViewHolderForAdapterPosition(position) != null }
        return findViewHolderForAdapterPosition(position)!!.itemView
    }

    private fun loadMore(layout: SmartRefreshLayout) {
        // Starts a pull-up load, then advances the clock 3000 ms so the request and the footer
        // animation can run.
        layout.autoLoadMore()
        idle(3000)
    }

    /** Location granted, and the Geocoder answers [city]. */
    private fun locatedIn(city: String) {
        shadowOf(RuntimeEnvironment.getApplication())
            .grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION)
        // CityGeocoder.city is set on the AppTest side, so it stays in effect for the rest of that
        // test.
        AppTest.CityGeocoder.city = city
    }

    private fun nextStarted(a: Activity): Intent {
        var intent: Intent? = null
        // nextStartedActivity takes the intent off the shadow's queue, so each call sees a later
        // launch; Robolectric only records the launch, so callers start the target themselves.
        waitUntil { intent = shadowOf(a).nextStartedActivity; intent != null }
        return intent!!
    }

    @Test
    fun homeShowsCategoryTabsAndPagedFeed() {
        val a = main(login = false)
        val tabs = a.findViewById<TabLayout>(R.id.tabMainHomeCategory)
        waitUntil { tabs.tabCount == 5 }
        assertEquals("推荐", tabs.getTabAt(1)!!.text)
        assertEquals(1, tabs.selectedTabPosition)
        val f = feed(a, VideoHomeFragment::class.java)
        val first = f.mPlayerAdapter.data.size
        val layout = f.requireView().findViewById<SmartRefreshLayout>(R.id.mSmartRefreshLayout)
        loadMore(layout)
        // The pull-up ends with an animation: the clock runs until the layout is idle again.
        waitUntil { idle(50); f.mPlayerAdapter.data.size == 2 * first && layout.state == RefreshState.None }
        // Refresh replaces the list instead of appending, so the size drops back to the first
        // page.
        layout.autoRefresh()
        waitUntil { idle(50); f.mPlayerAdapter.data.size == first }
    }

    @Test
    fun categoriesAreAddedAndRemoved() {
        val a = main()
        val tabs = a.findViewById<TabLayout>(R.id.tabMainHomeCategory)
        waitUntil { tabs.tabCount == 5 }
        a.findViewById<View>(R.id.ivMainHomeCategory).performClick()
        val total = pop<RecyclerView>(R.id.rvVideoCateTotal)
        waitUntil { total.adapter?.itemCount == 6 }
        total.row(3).performClick() // 音乐
        waitUntil { tabs.tabCount == 6 }
        assertEquals("音乐", tabs.getTabAt(5)!!.text)
        // The same popup now shows the picked category as the sixth entry of rvVideoCateDefault,
        // at row 5.
        val mine = pop<RecyclerView>(R.id.rvVideoCateDefault)
        waitUntil { mine.adapter?.itemCount == 6 }
        mine.row(5).findViewById<View>(R.id.ivVideoCateLabelDelete).performClick()
        waitUntil { tabs.tabCount == 5 }
        assertTrue((0 until 5).none { tabs.getTabAt(it)!!.text == "音乐" })
    }

    @Test
    fun sameCityFeedAfterLocationIsGranted() {
        shadowOf(RuntimeEnvironment.getApplication())
            .grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION)
        val a = main()
        a.findViewById<RadioButton>(R.id.rbMainBottomCate).performClick()
        val f = feed(a, VideoCityFragment::class.java)
        assertTrue(f.mPlayerAdapter.data.size >= 3)
        assertTrue(f.mPlayerAdapter.data.all { it.city == "福州市" })
    }

    @Test
    fun sameCityPagesAndRefreshesInTheLocatedCity() {
        // Eleven videos are published in 泉州市. The first page shows 10, load more adds the eleventh
        // (10 + 1 = 11), and refresh goes back to 10.
        val ids = publish(StubServer.login(mobile()), 11, "泉州市")
        locatedIn("泉州市")
        val a = main()
        a.findViewById<RadioButton>(R.id.rbMainBottomCate).performClick()
        val f = feed(a, VideoCityFragment::class.java)
        assertEquals(10, f.mPlayerAdapter.data.size)
        val layout = f.requireView().findViewById<SmartRefreshLayout>(R.id.mSmartRefreshLayout)
        loadMore(layout)
        waitUntil { idle(50); f.mPlayerAdapter.data.size == 11 && layout.state == RefreshState.None }
        // Compared as sets, because only membership is checked, not order.
        assertEquals(ids.toSet(), f.mPlayerAdapter.data.map { it.id }.toSet())
        layout.autoRefresh()
        waitUntil { idle(50); f.mPlayerAdapter.data.size == 10 }
        assertTrue(f.mPlayerAdapter.data.all { it.city == "泉州市" })
    }

    @Test
    fun deniedLocationKeepsTheHomeTab() {
        val a = main()
        a.findViewById<RadioButton>(R.id.rbMainBottomCate).performClick()
        waitUntil { lastToast() == "请到设置中开启位置权限" }
        assertTrue(a.findViewById<RadioButton>(R.id.rbMainBottomHome).isChecked)
        assertEquals(null, a.supportFragmentManager.find(VideoCityFragment::class.java))
    }

    @Test
    fun playerBindsStartsShowsAndToggles() {
        val a = main(login = false)
        val f = feed(a, VideoHomeFragment::class.java)
        val p = player(f, 0)
        val video = f.mPlayerAdapter.data[0]
        assertEquals(StandardGSYVideoPlayer.CURRENT_STATE_PLAYING, p.currentState)
        assertEquals(video.user.nickname, p.findViewById<TextView>(R.id.tvControlsName).text.toString())
        assertEquals(video.likes.toString(), p.findViewById<TextView>(R.id.tvControlsApprove).text.toString())
        assertEquals(video.comments.toString(), p.findViewById<TextView>(R.id.tvControlsDiscuss).text.toString())
        val liked = p.findViewById<TextView>(R.id.tvControlsApprove).compoundDrawables[1]
        assertEquals(R.mipmap.ic_17207, shadowOf(liked).createdFromResId)
        val ad = player(f, position(f, 2))
        assertEquals(View.VISIBLE, ad.findViewById<View>(R.id.llControlsAd).visibility)
        assertTrue(ad.findViewById<TextView>(R.id.tvControlsTitle).text.contains("广告"))

        // Going back to row 0 after the ad row; startPlayLogic restarts playback before the taps.
        val t = player(f, 0)
        fun tap() {
            val now = SystemClock.uptimeMillis()
            // A down and up at (5, 5), 20 ms apart, form a single tap; idle(500) then lets the
            // player's delayed handling of the tap run.
            t.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 5f, 5f, 0))
            t.dispatchTouchEvent(MotionEvent.obtain(now, now + 20, MotionEvent.ACTION_UP, 5f, 5f, 0))
            idle(500)
        }
        t.startPlayLogic()
        tap()
        // A tap pauses playback and shows the start button, and a second tap resumes it.
        assertEquals(StandardGSYVideoPlayer.CURRENT_STATE_PAUSE, t.currentState)
        assertEquals(View.VISIBLE, t.findViewById<View>(R.id.ibControlsStart).visibility)
        tap()
        assertEquals(StandardGSYVideoPlayer.CURRENT_STATE_PLAYING, t.currentState)
    }

    @Test
    fun aUsersListKeepsTheTappedRowPlayingAndSurvivesRotation() {
        // The user-video screen reads its list from the static UserVideoFragment.VIDEO_LIST, so it
        // is refilled here with the /api/video/index page before the activity is built.
        val videos = Gson().fromJson(api("/api/video/index", "").toString(), VideoListResponse::class.java).data
        UserVideoFragment.VIDEO_LIST.run { clear(); addAll(videos) }
        // EXTRA_KEY_POSITION 1 opens the list on its second row, the one treated as tapped.
        val c = Robolectric.buildActivity(UserVideoActivity::class.java, Intent().putExtra("EXTRA_KEY_POSITION", 1))
        val f = c.also { controllers += it }.setup().get().supportFragmentManager.find(VideoUserFragment::class.java)!!
        val tapped = player(f, 1)
        // Scrolling back a little binds the row above; the tapped row keeps the player.
        f.requireView().findViewById<RecyclerView>(R.id.rvVideoBody).scrollBy(0, -10)
        waitUntil { f.mPlayerAdapter.getCustomGSYVideoPlayer(0) != null }
        assertEquals(StandardGSYVideoPlayer.CURRENT_STATE_PLAYING, tapped.currentState)
        // After recreate, the new fragment must hold a list equal to the seeded one.
        c.recreate()
        waitUntil { c.get().supportFragmentManager.fragments.any { (it as? VideoUserFragment)?.mPlayerAdapter?.data == videos } }
    }

    @Test
    fun likeAndUnlikeUpdateEveryRowOfTheVideo() {
        val a = main()
        val f = feed(a, VideoHomeFragment::class.java)
        val first = f.mPlayerAdapter.data.size
        loadMore(f.requireView().findViewById(R.id.mSmartRefreshLayout))
        waitUntil { f.mPlayerAdapter.data.size == 2 * first }
        val id = f.mPlayerAdapter.data[0].id
        val likes = f.mPlayerAdapter.data[0].likes
        val approve = player(f, 0).findViewById<TextView>(R.id.tvControlsApprove)
        approve.performClick()
        waitUntil { f.mPlayerAdapter.data.filter { it.id == id }.all { it.like == 1 && it.likes == likes + 1 } }
        waitUntil { approve.text.toString() == (likes + 1).toString() }
        // The liked icon is R.mipmap.ic_17208, replacing ic_17207.
        assertEquals(R.mipmap.ic_17208, shadowOf(approve.compoundDrawables[1]).createdFromResId)
        approve.performClick()
        waitUntil { f.mPlayerAdapter.data.filter { it.id == id }.all { it.like == 0 && it.likes == likes } }
    }

    @Test
    fun followHidesTheFollowIconOfTheAuthor() {
        val a = main()
        val f = feed(a, VideoHomeFragment::class.java)
        val author = f.mPlayerAdapter.data[0].user_id
        val follow = player(f, 0).findViewById<View>(R.id.ivControlsAttention)
        assertEquals(View.VISIBLE, follow.visibility)
        follow.performClick()
        waitUntil { f.mPlayerAdapter.data.filter { it.user_id == author }.all { it.followed == 1 } }
        assertEquals(View.GONE, follow.visibility)
    }

    @Test
    fun avatarOpensTheAuthorsProfile() {
        val a = main()
        val f = feed(a, VideoHomeFragment::class.java)
        val author = f.mPlayerAdapter.data[0].user
        player(f, 0).findViewById<View>(R.id.ivControlsHeads).performClick()
        val intent = nextStarted(a)
        assertEquals(MainUserInfoActivity::class.java.name, intent.component!!.className)
        val profile = start(MainUserInfoActivity::class.java, intent)
        assertEquals(User.Who.USER_HE, (intent.getSerializableExtra("EXTRA_NAME_USER_INFO") as User).who)
        waitUntil { profile.supportFragmentManager.find(UserInfoFragment::class.java) != null }
        waitUntil { profile.findViewById<TextView>(R.id.tvUserInfoName)?.text?.toString() == author.nickname }
    }

    @Test
    fun commentsListPostReplyExpandLikeAndLoadMore() {
        val a = main()
        val f = feed(a, VideoHomeFragment::class.java)
        val discuss = player(f, 0).findViewById<View>(R.id.tvControlsDiscuss)
        discuss.performClick()
        val list = pop<RecyclerView>(R.id.rvVideoDiscussBody)
        val groups = { (list.adapter as DiscussGroupAdapter).data }
        val input = pop<EditText>(R.id.etVideoDiscussContent)
        val send = pop<View>(R.id.ivVideoDiscussSend)
        send.performClick()
        assertEquals("请输入内容", lastToast())
        val text = "评论" + mobile()
        input.setText(text)
        send.performClick()
        waitUntil { groups().any { it.content == text } }
        val g = groups().indexOfFirst { it.content == text }

        // Clicking the group row makes the next send a reply to that comment instead of a new
        // comment.
        list.row(g).findViewById<View>(R.id.clDiscussGroup).performClick()
        input.setText("回复评论")
        send.performClick()
        waitUntil { groups().find { it.content == text }?.latest_child_comment?.content == "回复评论" }
        val children = list.row(g).findViewById<RecyclerView>(R.id.rvDiscussGroupBody)
        waitUntil { children.adapter?.itemCount == 1 }
        // Clicking the child row makes the next send a reply to that child.
        children.row(0).performClick()
        input.setText("回复回复")
        send.performClick()
        waitUntil { groups().find { it.content == text }?.child_comments_count == 2 }

        val more = list.row(g).findViewById<TextView>(R.id.tvDiscussGroupMore)
        assertEquals(View.VISIBLE, more.visibility)
        more.performClick()
        waitUntil { groups()[g].commentChildList?.map { it.content } == listOf("回复评论", "回复回复") }
        assertEquals(groups()[g].commentChildList!![0].id, groups()[g].commentChildList!![1].at_comment_id)

        list.row(g).findViewById<View>(R.id.tvDiscussGroupGreat).performClick()
        waitUntil { groups()[g].like == 1 && groups()[g].likes == 1 }
        list.row(g).findViewById<View>(R.id.tvDiscussGroupGreat).performClick()
        waitUntil { groups()[g].like == 0 && groups()[g].likes == 0 }

        // With more than one page of comments, load more appends the next page.
        val owner = StubServer.login(mobile())
        // Another account posts 11 more comments on the same video, so reopening shows a first
        // page of 10 and load more appends the rest.
        repeat(11) { api("/api/comment/submit", owner, "video_id" to "${f.mPlayerAdapter.data[0].id}", "content" to "第${it}条") }
        discuss.performClick()
        waitUntil { groups().size == 10 }
        // pop's type is inferred as SmartRefreshLayout from loadMore's parameter.
        loadMore(pop(R.id.mSmartRefreshLayout))
        waitUntil { groups().size > 10 }
    }

    @Test
    fun shareToWechatAndShieldTheVideo() {
        val a = main()
        val f = feed(a, VideoHomeFragment::class.java)
        player(f, 0).findViewById<View>(R.id.tvControlsShare).performClick()
        pop<View>(R.id.ivVideoShareWX2).performClick()
        waitUntil { lastToast() == "手机未安装微信" }
        pop<View>(R.id.ivVideoShareShieldDynamic).performClick()
        waitUntil { lastToast() == "屏蔽成功，将不再为您推荐" }
        waitUntil { !popShown(R.id.ivVideoShareShieldDynamic) }
        player(f, 0).findViewById<View>(R.id.tvControlsShare).performClick()
        pop<View>(R.id.ivVideoShareShieldPeople).performClick()
        waitUntil { !popShown(R.id.ivVideoShareShieldPeople) }
        val shielded = f.mPlayerAdapter.data[0]
        // Called directly with the layout to reload the feed without a pull gesture.
        f.setOnRefreshListener(f.requireView().findViewById<SmartRefreshLayout>(R.id.mSmartRefreshLayout))
        waitUntil { f.mPlayerAdapter.data.none { it.user_id == shielded.user_id } }
    }

    @Test
    fun shareOfAPublishedVideoLinksItsOwnClip() {
        publish(StubServer.login(mobile()), 1, "漳州市", "/uploads/own-clip.mp4")
        locatedIn("漳州市")
        val a = main()
        a.findViewById<RadioButton>(R.id.rbMainBottomCate).performClick()
        val f = feed(a, VideoCityFragment::class.java)
        player(f, 0).findViewById<View>(R.id.tvControlsShare).performClick()
        pop<View>(R.id.ivVideoShareWX2).performClick()
        waitUntil { lastToast() == "手机未安装微信" }
        assertEquals(StubServer.baseUrl + "/uploads/own-clip.mp4", f.getViewModel().videoShareLiveData.value!!.httpData!!.data.url)
    }

    @Test
    fun reportWithTypeImagesAndUploads() {
        val a = main()
        val f = feed(a, VideoHomeFragment::class.java)
        val video = f.mPlayerAdapter.data[0].id
        player(f, 0).findViewById<View>(R.id.tvControlsShare).performClick()
        pop<View>(R.id.ivVideoShareReport).performClick()
        val intent = nextStarted(a)
        assertEquals(MainReportActivity::class.java.name, intent.component!!.className)
        val r = start(MainReportActivity::class.java, intent)

        r.findViewById<View>(R.id.tvReportType).performClick()
        pop<RecyclerView>(R.id.rvPopupDialogPicker)
        pop<View>(R.id.tvDialogPickerComplete).performClick()
        waitUntil { r.findViewById<TextView>(R.id.tvReportType).text.toString() == "色情低俗" }
        r.findViewById<EditText>(R.id.etReportContent).setText("内容不当")
        val confirm = r.findViewById<View>(R.id.tvReportConfirm)
        assertTrue(confirm.isEnabled)
        confirm.performClick()
        assertEquals("请选择图片", lastToast())

        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
            Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE
        )
        val images = r.findViewById<RecyclerView>(R.id.rvReportImage)
        images.row(0).performClick()
        // Tapping row 0 of the image list must launch the picker for a result, with multiple
        // selection allowed.
        val pick = shadowOf(r).nextStartedActivityForResult
        assertEquals(Intent.ACTION_GET_CONTENT, pick.intent.action)
        assertTrue(pick.intent.getBooleanExtra(Intent.EXTRA_ALLOW_MULTIPLE, false))
        // Two 64-byte files holding bytes 0..63 give the upload real content.
        val files = (1..2).map { File(r.cacheDir, "report$it.png").apply { writeBytes(ByteArray(64) { b -> b.toByte() }) } }
        val data = Intent().apply {
            // Both files go in ClipData, which is how a multi-select result returns more than one
            // URI.
            clipData = ClipData.newRawUri("", Uri.fromFile(files[0])).apply { addItem(ClipData.Item(Uri.fromFile(files[1]))) }
        }
        shadowOf(r).receiveResult(pick.intent, Activity.RESULT_OK, data)
        waitUntil { images.adapter?.itemCount == 3 }
        // The second upload fails; confirming again sends each image once.
        files[1].delete()
        confirm.performClick()
        waitUntil { r.viewModel.uploadLiveData.value?.status == Status.FAILURE }
        files[1].writeBytes(ByteArray(64) { b -> b.toByte() })
        confirm.performClick()
        waitUntil { StubServer.records("report").any { it["content"] == "内容不当" && it["video_id"] == video } }
        val report = StubServer.records("report").last { it["content"] == "内容不当" }
        assertEquals(1, report["type_id"])
        assertEquals(2, (report["images"] as List<*>).size)
        // The success dialog text is read from its popup window once it is shown.
        assertEquals("提交成功，请等待平台审核处理", pop<TextView>(R.id.tvDialogHintMsg).text.toString())
    }

    @Test
    fun adDetailsOpensSignUp() {
        val a = main()
        val f = feed(a, VideoHomeFragment::class.java)
        val ad = player(f, position(f, 2))
        ad.findViewById<View>(R.id.tvControlsAdDetails).performClick()
        val intent = nextStarted(a)
        assertEquals(VideoAdvertisingActivity::class.java.name, intent.component!!.className)
        val s = start(VideoAdvertisingActivity::class.java, intent)
        val signUp = s.findViewById<View>(R.id.tvVideoAdvertisingSignUp)
        assertTrue(!signUp.isEnabled)
        val number = mobile()
        s.findViewById<EditText>(R.id.etVideoAdvertisingNumber).setText(number)
        assertTrue(signUp.isEnabled)
        signUp.performClick()
        assertEquals("报名成功，商家会尽快与您联系", pop<TextView>(R.id.tvDialogHintMsg).text.toString())
        assertTrue(StubServer.records("sign_up").any { it["mobile"] == number && it["video_id"] == 2 })
        pop<View>(R.id.tvDialogHintConfirm).performClick()
        assertTrue(s.isFinishing)
    }

    @Test
    fun wheelPickerReportsTheRowInTheSelectedBand() {
        // Only a host activity is needed for the popup, so the session is cleared and
        // MainReportActivity is started without an intent.
        SPStaticUtils.put(TOKEN, "")
        val r = start(MainReportActivity::class.java)
        var picked = -1
        // Three entries; the callback stores the position the picker reports on completion.
        BottomPickerPopup(r) { _, position -> picked = position }.setFillData1("请选择草稿箱", listOf("视频草稿箱", "私人草稿箱", "其他"))
            .showPopupWindow()
        val wheel = pop<ScrollPickerView>(R.id.mScrollPickerView)
        waitUntil { wheel.childCount > 0 && wheel.height > 0 }
        val row = wheel.getChildAt(0).height
        // The wheel is sized to show exactly three rows.
        assertEquals(3 * row, wheel.height)
        // With row height h, scrolling 2h moves the selected band from entry 0 to entry 2, so
        // completion reports position 2.
        wheel.scrollBy(0, 2 * row)
        idle()
        pop<View>(R.id.tvDialogPickerComplete).performClick()
        assertEquals(2, picked)
    }
}
