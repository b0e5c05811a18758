/*
 * Exercises the profile screens against StubServer under Robolectric. Covered are the mine tab of
 * the main screen, another user's card with its follow buttons, the paged works and likes grids,
 * playback from a grid cell, and the edit-info and certification screens with image picking and
 * uploads. Each test logs in and starts activities through start, which records their controllers
 * so closeActivities can tear them down after the test. The UI is read only once settle, which
 * also advances the main looper clock, sees its condition hold. Server state is checked through
 * api and me, so each UI step is confirmed against what was stored.
 */
package com.melterio.bbxwj.mine

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.view.WindowManagerGlobal
import android.widget.EditText
import android.widget.RadioButton
import android.widget.TextView
import androidx.fragment.app.FragmentActivity
import androidx.recyclerview.widget.RecyclerView
import com.blankj.utilcode.util.SPStaticUtils
import com.google.android.material.tabs.TabLayout
import com.melterio.bbxwj.AppTest
import com.melterio.bbxwj.R
import com.melterio.bbxwj.app.TOKEN
import com.melterio.bbxwj.entity.User
import com.melterio.bbxwj.main.access.AccessActivity
import com.melterio.bbxwj.main.host.MainActivity
import com.melterio.bbxwj.main.host.side.MainUserInfoActivity
import com.melterio.bbxwj.main.mine.EditInfoActivity
import com.melterio.bbxwj.main.mine.UserAuthActivity
import com.melterio.bbxwj.main.mine.UserInfoFragment
import com.melterio.bbxwj.main.mine.UserVideoActivity
import com.melterio.bbxwj.main.mine.UserVideoFragment
import com.melterio.bbxwj.main.mine.adapter.UserVideoAdapter
import com.melterio.bbxwj.main.video.base.VideoUserFragment
import com.module.lemlin.rxhttp.Status
import com.scwang.smart.refresh.layout.SmartRefreshLayout
import com.scwang.smart.refresh.layout.constant.RefreshState
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import stubs.server.StubServer
import java.io.File
import java.time.Duration

class MineTest : AppTest() {

    /**
     * Holds every controller built by start, in start order.
     */
    private val controllers = mutableListOf<ActivityController<*>>()

    @After
    fun closeActivities() {
        // Newest first, and each teardown is wrapped in runCatching so that one failing controller
        // does not stop the others.
        controllers.reversed().forEach { runCatching { it.pause().stop().destroy() } }
    }

    /**
     * 137 followed by eight random digits, for example 13712345678, so tests rarely share an
     * account.
     */
    private fun mobile() = "137" + (10000000..99999999).random()

    /**
     * setup takes the activity through create, start and resume with the given intent; the
     * controller is recorded before setup, so a failing setup is still torn down.
     */
    private fun <T : Activity> start(cls: Class<T>, intent: Intent? = null): T =
        Robolectric.buildActivity(cls, intent).also { controllers += it }.setup().get()

    /** Waits with the clock moving, so layout passes and animations run too. */
    private fun settle(cond: () -> Boolean) = waitUntil { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50)); cond() }

    /**
     * The stored user for this token, used as the expected values for the UI.
     */
    private fun me(token: String) = api("/api/user/me", token).getAsJsonObject("data")

    /**
     * Throws if StubServer knows no user for the token.
     */
    private fun idOf(token: String) = StubServer.userIdOf(token)!!

    /**
     * The User passed carries only the id and USER_HE, with every other field blank, so the name
     * and counts the tests assert must come from the page's own load.
     */
    private fun profile(userId: Int): MainUserInfoActivity = start(
        MainUserInfoActivity::class.java,
        Intent(RuntimeEnvironment.getApplication(), MainUserInfoActivity::class.java)
            .putExtra("EXTRA_NAME_USER_INFO", User(userId, "", null, "", User.Who.USER_HE))
    )

    /**
     * Null when the view is absent, so settle conditions can be evaluated before the view exists.
     */
    private fun text(a: Activity, id: Int) = a.findViewById<TextView>(id)?.text?.toString()

    /**
     * Throws if the view is absent; INVISIBLE and GONE both count as not shown.
     */
    private fun shown(a: Activity, id: Int) = a.findViewById<View>(id).visibility == View.VISIBLE

    /** The grid of a profile page: 0 works, 1 likes. */
    private fun grid(a: FragmentActivity, action: Int): UserVideoFragment {
        var f: UserVideoFragment? = null
        settle {
            // Searches the child fragments of UserInfoFragment for the grid whose
            // EXTRA_NAME_ACTION argument matches action, and keeps waiting until that grid has a
            // view.
            f = a.supportFragmentManager.fragments.filterIsInstance<UserInfoFragment>().firstOrNull()?.childFragmentManager
                ?.fragments?.filterIsInstance<UserVideoFragment>()?.find { it.requireArguments().getInt("EXTRA_NAME_ACTION") == action }
            f?.view != null
        }
        return f!!
    }

    /**
     * Re-read on each access; requireView throws if the fragment has no view.
     */
    private val UserVideoFragment.adapter get() = requireView().findViewById<RecyclerView>(R.id.rvMineVideoBody).adapter as UserVideoAdapter

    /** Taps [viewId], answers the picker for [code] with a new image file. */
    private fun pick(a: Activity, viewId: Int, code: Int) {
        a.findViewById<View>(viewId).performClick()
        // Reading the started intent also removes it from the shadow; the tap must have started a
        // GET_CONTENT picker for result with this request code.
        val started = shadowOf(a).nextStartedActivityForResult
        assertEquals(code, started.requestCode)
        assertEquals(Intent.ACTION_GET_CONTENT, started.intent.action)
        // A 64-byte file holding bytes 0 to 63, named by nanoTime so that repeated picks get
        // distinct files.
        val file = File(a.cacheDir, "pick${System.nanoTime()}.png").apply { writeBytes(ByteArray(64) { it.toByte() }) }
        // Delivers RESULT_OK with the file's Uri, as a picker would, to the activity's handler for
        // that request.
        shadowOf(a).receiveResult(started.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(file)))
    }

    /**
     * Grants both storage permissions on the application shadow; without them the avatar tap only
     * shows a toast, as the avatar test checks first.
     */
    private fun grantStorage() = shadowOf(RuntimeEnvironment.getApplication())
        .grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE)

    /** A shown view of the top-most window that holds [id]; popups' roots hide their views from findViewById. */
    private fun <T : View> pop(id: Int): T {
        // Depth-first search that returns the first view in the tree with a matching id.
        fun View.find(): View? = if (this.id == id) this else (this as? ViewGroup)?.let { g -> (0 until g.childCount).firstNotNullOfOrNull { g.getChildAt(it).find() } }
        var v: View? = null
        // Windows are searched newest first, so the most recently shown popup wins; a match that
        // is not yet shown is searched for again.
        settle { v = WindowManagerGlobal.getInstance().windowViews.reversed().firstNotNullOfOrNull { it.find() }; v?.isShown == true }
        // Unchecked cast: a wrong T fails only where the caller uses the view.
        @Suppress("UNCHECKED_CAST") return v as T
    }

    @Test
    fun mineTabAsksForLoginThenShowsOwnCard() {
        SPStaticUtils.put("SPS_USER_AGREE", true)
        // With agreement pre-accepted and the token blank, the main screen opens logged out.
        SPStaticUtils.put(TOKEN, "")
        val out = start(MainActivity::class.java)
        out.findViewById<RadioButton>(R.id.rbMainBottomMine).performClick()
        // While logged out, the mine tab starts AccessActivity instead of showing the card.
        assertEquals(AccessActivity::class.java.name, shadowOf(out).nextStartedActivity.component?.className)

        val token = loginAs(mobile())
        val main = start(MainActivity::class.java)
        main.findViewById<RadioButton>(R.id.rbMainBottomMine).performClick()
        // The fans count reading 0 marks the card as loaded for this new account.
        settle { text(main, R.id.tvUserInfoFans) == "0" }
        val me = me(token)
        assertEquals(me["nickname"].asString, text(main, R.id.tvUserInfoName))
        assertEquals("ID：${me["id"].asInt}", text(main, R.id.tvUserInfoId))
        assertEquals("0", text(main, R.id.tvUserInfoFollows))
        val tabs = main.findViewById<TabLayout>(R.id.tabUserInfoVideo)
        assertEquals(listOf("作品", "喜欢"), (0 until tabs.tabCount).map { tabs.getTabAt(it)!!.text.toString() })
        // On the user's own card the edit button is shown and the follow button is not.
        assertTrue(shown(main, R.id.tvUserInfoEditing))
        assertFalse(shown(main, R.id.tvUserInfoFollowConfirm))

        main.findViewById<View>(R.id.tvUserInfoEditing).performClick()
        assertEquals(EditInfoActivity::class.java.name, shadowOf(main).nextStartedActivity.component?.className)
        // performClick returns true only when a click listener is set on the side-menu button.
        assertTrue(main.findViewById<View>(R.id.ivMainMineSide).performClick())
    }

    @Test
    fun otherProfileShowsCardAndFollowBackForAFan() {
        // StubServer.login gives a token for a second account while the app stays logged in as the
        // other one.
        val fanToken = StubServer.login(mobile())
        val token = loginAs(mobile())
        // The second account follows the logged-in one, so from the app's side it is a fan.
        api("/api/user/follow", fanToken, "user_id" to idOf(token))
        val a = profile(idOf(fanToken))
        settle { shown(a, R.id.tvUserInfoFollowConfirm) }
        assertEquals(me(fanToken)["nickname"].asString, text(a, R.id.tvUserInfoName))
        // A fan that has not been followed back gets the follow-back label; its follows count is 1
        // from the follow just made, and its fans count is 0.
        assertEquals("回关", text(a, R.id.tvUserInfoFollowConfirm))
        assertEquals("1", text(a, R.id.tvUserInfoFollows))
        assertEquals("0", text(a, R.id.tvUserInfoFans))
        assertFalse(shown(a, R.id.tvUserInfoEditing))
        assertFalse(shown(a, R.id.tvUserInfoFollowClose))
        assertFalse(shown(a, R.id.tvUserInfoFollowEach))
    }

    @Test
    fun worksGridPagesByTwentyAndEmptyLikesSayNoData() {
        val token = loginAs(mobile())
        // 41 works make two full pages of 20 and one page of 1.
        publish(token, 41)
        val a = profile(idOf(token))
        val works = grid(a, 0)
        settle { works.adapter.data.size == 20 }
        val refresh = works.requireView().findViewById<SmartRefreshLayout>(R.id.mSmartRefreshLayout)
        refresh.autoLoadMore()
        settle { works.adapter.data.size == 40 }
        // A full page leaves more to load, so no footer is shown yet.
        assertFalse(works.adapter.hasFooterLayout())
        // The refresh layout must be back in None before the next autoLoadMore is requested.
        settle { refresh.state == RefreshState.None }
        refresh.autoLoadMore()
        settle { works.adapter.data.size == 41 }
        // The third page holds 1 item, fewer than 20, so the grid ends and the footer appears.
        assertTrue(works.adapter.hasFooterLayout())
        // All 41 ids are distinct, so no page was appended twice.
        assertEquals(41, works.adapter.data.map { it.id }.toSet().size)

        a.findViewById<TabLayout>(R.id.tabUserInfoVideo).getTabAt(1)!!.select()
        val likes = grid(a, 1)
        // A user with no likes gets the empty layout with the no-data hint.
        settle { likes.adapter.emptyLayout?.findViewById<TextView>(R.id.tvEmptyNullHint)?.text == "暂无数据" }
        assertEquals(0, likes.adapter.data.size)
    }

    @Test
    fun likedVideosGridListsWhatTheUserLiked() {
        // Two videos are published by another account and then liked by the logged-in user.
        val liked = publish(StubServer.login(mobile()), 2)
        val token = loginAs(mobile())
        liked.forEach { api("/api/video/like", token, "video_id" to it) }
        val a = profile(idOf(token))
        a.findViewById<TabLayout>(R.id.tabUserInfoVideo).getTabAt(1)!!.select()
        val likes = grid(a, 1)
        settle { likes.adapter.data.size == 2 }
        assertEquals(liked.toSet(), likes.adapter.data.map { it.id }.toSet())
        // Two likes fit on one page, so the footer marks the end of the list.
        assertTrue(likes.adapter.hasFooterLayout())
    }

    @Test
    fun tappingACellPlaysThatVideoAndItsAvatarLeadsBack() {
        val token = loginAs(mobile())
        publish(token, 3)
        val a = profile(idOf(token))
        val works = grid(a, 0)
        settle { works.adapter.data.size == 3 }
        val rv = works.requireView().findViewById<RecyclerView>(R.id.rvMineVideoBody)
        // Position 1 must be bound before its row can be clicked.
        settle { rv.findViewHolderForAdapterPosition(1) != null }
        rv.findViewHolderForAdapterPosition(1)!!.itemView.performClick()
        // The intent started by the grid cell is then used to start the player by hand.
        val intent = shadowOf(a).nextStartedActivity
        assertEquals(UserVideoActivity::class.java.name, intent.component?.className)

        val player = start(UserVideoActivity::class.java, intent)
        val f = player.supportFragmentManager.fragments.filterIsInstance<VideoUserFragment>().single()
        settle { f.mPlayerAdapter.data.size == 3 }
        // The player receives the grid's list in the same order and starts at the tapped position,
        // 1.
        assertEquals(works.adapter.data.map { it.id }, f.mPlayerAdapter.data.map { it.id })
        assertEquals(1, f.mPlayerAdapter.mSelectPosition)
        settle { f.mPlayerAdapter.getCustomGSYVideoPlayer(1) != null }
        // Tapping the avatar in the player's controls finishes the player.
        f.mPlayerAdapter.getCustomGSYVideoPlayer(1)!!.findViewById<View>(R.id.ivControlsHeads).performClick()
        assertTrue(player.isFinishing)
    }

    @Test
    fun strangersCardFollowsAndAfterUnfollowOffersFollowAgain() {
        val strangerToken = StubServer.login(mobile())
        loginAs(mobile())
        val a = profile(idOf(strangerToken))
        settle { shown(a, R.id.tvUserInfoFollowConfirm) }
        assertEquals("关注", text(a, R.id.tvUserInfoFollowConfirm))
        a.findViewById<View>(R.id.tvUserInfoFollowConfirm).performClick()
        // After following, the stranger's card swaps the follow button for unfollow; unfollowing
        // restores the follow label and brings fans back to 0.
        settle { shown(a, R.id.tvUserInfoFollowClose) && !shown(a, R.id.tvUserInfoFollowConfirm) }
        a.findViewById<View>(R.id.tvUserInfoFollowClose).performClick()
        settle { shown(a, R.id.tvUserInfoFollowConfirm) && text(a, R.id.tvUserInfoFans) == "0" }
        assertEquals("关注", text(a, R.id.tvUserInfoFollowConfirm))
        assertFalse(shown(a, R.id.tvUserInfoFollowClose) || shown(a, R.id.tvUserInfoFollowEach) || shown(a, R.id.tvUserInfoEditing))
    }

    @Test
    fun followBackAndUnfollowRefreshTheCard() {
        val fanToken = StubServer.login(mobile())
        val idolToken = StubServer.login(mobile())
        val token = loginAs(mobile())
        // Gives the logged-in user a fan, who follows it, and an idol, whom it follows.
        api("/api/user/follow", fanToken, "user_id" to idOf(token))
        api("/api/user/follow", token, "user_id" to idOf(idolToken))

        val fan = profile(idOf(fanToken))
        settle { shown(fan, R.id.tvUserInfoFollowConfirm) }
        fan.findViewById<View>(R.id.tvUserInfoFollowConfirm).performClick()
        // Following the fan back makes the relation mutual, shown by tvUserInfoFollowEach, and
        // raises the fan's fans count to 1.
        settle { shown(fan, R.id.tvUserInfoFollowEach) }
        assertEquals("1", text(fan, R.id.tvUserInfoFans))
        assertFalse(shown(fan, R.id.tvUserInfoFollowConfirm))

        val idol = profile(idOf(idolToken))
        settle { shown(idol, R.id.tvUserInfoFollowClose) && text(idol, R.id.tvUserInfoFans) == "1" }
        // Unfollowing the idol drops its fans count to 0 and removes it from the server's follow
        // list.
        idol.findViewById<View>(R.id.tvUserInfoFollowClose).performClick()
        settle { text(idol, R.id.tvUserInfoFans) == "0" }
        assertEquals(0, api("/api/user/follow_list", token).getAsJsonObject("data")["list"].asJsonArray
            .count { it.asJsonObject["id"].asInt == idOf(idolToken) })
    }

    @Test
    fun accountDetailsShowPhoneMerchantAndCertification() {
        loginAs("13800000001")
        val a = start(EditInfoActivity::class.java)
        // The merchant name of the seeded account appearing marks the page as loaded.
        settle { text(a, R.id.tvUserMeOrganizeName) == "小鱼美食店" }
        assertEquals("13800000001", text(a, R.id.tvUserMePhone))
        assertEquals("小鱼", text(a, R.id.tvUserMeName))
        assertEquals("已认证", text(a, R.id.tvUserMeIsAuthenticate))
        assertEquals("已认证", text(a, R.id.tvUserMeOrganizeAuth))
        a.findViewById<View>(R.id.flUserMeIsAuthenticate).performClick()
        // For this already-certified account, the certification row starts nothing.
        assertEquals(null, shadowOf(a).nextStartedActivity)
    }

    @Test
    fun avatarNeedsPermissionUploadsAndCancelDropsTheUpload() {
        val token = loginAs(mobile())
        val a = start(EditInfoActivity::class.java)
        // Without storage permission, the tap shows the permission toast and opens no picker.
        a.findViewById<View>(R.id.ivUserMeAvatar).performClick()
        assertEquals("请到设置中开启相关权限", lastToast())

        grantStorage()
        pick(a, R.id.ivUserMeAvatar, 100)
        settle { lastToast() == "资料修改成功" }
        // The progress popup reached 100% and is closed afterwards.
        assertEquals("100%", a.mProgressPopup.contentView.findViewById<TextView>(R.id.tvKeepPercent).text.toString())
        val avatar = me(token)["avatar"].asString
        assertTrue(avatar, avatar.contains("/uploads/"))
        assertFalse(a.mProgressPopup.isShowing)

        pick(a, R.id.ivUserMeAvatar, 100)
        // The second upload is cancelled from its progress popup.
        a.mProgressPopup.contentView.findViewById<View>(R.id.tvProgressCancel).performClick()
        // 20 rounds of 50 ms of looper time and a 25 ms sleep advance the looper by 1 s and the
        // real clock by 0.5 s, giving a late upload time to land; the avatar must still be the
        // first one.
        repeat(20) { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50)); Thread.sleep(25) }
        assertEquals(avatar, me(token)["avatar"].asString)
        assertFalse(a.mProgressPopup.isShowing)
    }

    @Test
    fun nicknameAndIntroductionChangeThroughThePopup() {
        val token = loginAs(mobile())
        val a = start(EditInfoActivity::class.java)
        // The phone shown marks the user as loaded before any editing starts.
        settle { !text(a, R.id.tvUserMePhone).isNullOrEmpty() }

        a.findViewById<View>(R.id.flUserMeName).performClick()
        assertEquals("编辑昵称", pop<TextView>(R.id.tvEditUserTitle).text.toString())
        val content = pop<EditText>(R.id.etEditUserContent)
        val confirm = pop<TextView>(R.id.tvEditUserConfirm)
        content.setText("")
        // An empty nickname keeps confirm disabled.
        assertFalse(confirm.isEnabled)
        content.setText("新的昵称")
        confirm.performClick()
        settle { text(a, R.id.tvUserMeName) == "新的昵称" }
        // The nickname is saved on the server, not only shown on screen.
        assertEquals("新的昵称", me(token)["nickname"].asString)

        a.findViewById<View>(R.id.flUserMeDesc).performClick()
        // The same popup is reused for the introduction, with its own title.
        assertEquals("个人简介", pop<TextView>(R.id.tvEditUserTitle).text.toString())
        pop<EditText>(R.id.etEditUserContent).setText("爱拍视频")
        pop<TextView>(R.id.tvEditUserConfirm).performClick()
        settle { text(a, R.id.tvUserMeDesc) == "爱拍视频" }
        assertEquals("爱拍视频", me(token)["introduction"].asString)
    }

    @Test
    fun certificationUploadsBothSidesSubmitsAndShowsTheHint() {
        val token = loginAs(mobile())
        grantStorage()
        val info = start(EditInfoActivity::class.java)
        // A new account reads as uncertified, so the row leads to UserAuthActivity, started here
        // from that row's intent.
        settle { text(info, R.id.tvUserMeOrganizeAuth) == "未认证" }
        info.findViewById<View>(R.id.flUserMeIsAuthenticate).performClick()
        val a = start(UserAuthActivity::class.java, shadowOf(info).nextStartedActivity)
        val submit = a.findViewById<TextView>(R.id.tvAuthSubmit)

        pick(a, R.id.ivAuthIdentity1, 100)
        // The front side uses request code 100, and its upload must succeed before the other side
        // is picked.
        settle { a.viewModel.uploadLiveData.value?.status == Status.SUCCESS }
        a.findViewById<EditText>(R.id.tvAuthName).setText("张三")
        a.findViewById<EditText>(R.id.tvAuthIdCode).setText("350102199202023456")
        // With name and ID number filled but only one side uploaded, submit stays disabled.
        assertFalse(submit.isEnabled)
        // The back side uses code 101; once it uploads, all four inputs are present and submit
        // becomes enabled.
        pick(a, R.id.ivAuthIdentity2, 101)
        settle { submit.isEnabled }
        submit.performClick()

        assertEquals("提示", pop<TextView>(R.id.tvDialogHintTitle).text.toString())
        assertEquals("提交成功，请等待平台审核", pop<TextView>(R.id.tvDialogHintMsg).text.toString())
        val cert = me(token).getAsJsonObject("certification")
        // The stored certification has status 1, the entered name, and a back image under
        // /uploads/.
        assertEquals(1, cert["status"].asInt)
        assertEquals("张三", cert["name"].asString)
        assertTrue(cert["id_card_back_image"].asString.contains("/uploads/"))
        pop<TextView>(R.id.tvDialogHintConfirm).performClick()
        assertTrue(a.isFinishing)
    }

    @Test
    fun certificationSubmitStaysDisabledWithoutTheImages() {
        loginAs(mobile())
        val a = start(UserAuthActivity::class.java)
        a.findViewById<EditText>(R.id.tvAuthName).setText("李四")
        a.findViewById<EditText>(R.id.tvAuthIdCode).setText("350102199303034567")
        // With no images, submit stays disabled even when name and ID are filled, and still after
        // the name is cleared.
        assertFalse(a.findViewById<TextView>(R.id.tvAuthSubmit).isEnabled)
        a.findViewById<EditText>(R.id.tvAuthName).setText("")
        assertFalse(a.findViewById<TextView>(R.id.tvAuthSubmit).isEnabled)
    }
}
