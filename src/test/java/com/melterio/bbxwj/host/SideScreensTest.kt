/*
 * Tests the side screens reached from MainActivity: the plays overview chart, the feedback form
 * and the settings entries. open clicks a main-screen entry and starts whichever activity the
 * click asked for, with the same intent. Server state is set up through StubServer and api.
 * Results are checked in the chart's data, in StubServer.records, in started intents and in
 * SPStaticUtils.
 */
package com.melterio.bbxwj.host

import android.content.Intent
import android.view.View
import android.widget.EditText
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.blankj.utilcode.util.SPStaticUtils
import com.chad.library.adapter.base.BaseQuickAdapter
import com.github.mikephil.charting.charts.LineChart
import com.melterio.bbxwj.R
import com.melterio.bbxwj.app.TOKEN
import com.melterio.bbxwj.app.USER_INFO_ME
import com.melterio.bbxwj.entity.User
import com.melterio.bbxwj.main.access.AccessActivity
import com.melterio.bbxwj.main.host.MainActivity
import com.melterio.bbxwj.main.host.side.MainFeedbackActivity
import com.melterio.bbxwj.main.host.side.MainOverviewActivity
import com.melterio.bbxwj.main.host.side.MainRichTextActivity
import com.melterio.bbxwj.main.host.side.MainSettingActivity
import com.melterio.bbxwj.main.host.side.MainUserInfoActivity
import com.melterio.bbxwj.main.mine.UserVideoActivity
import com.melterio.bbxwj.main.video.CustomGSYVideoPlayer
import com.shuyu.gsyvideoplayer.video.StandardGSYVideoPlayer
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import stubs.server.StubServer
import java.time.LocalDate
import java.time.format.DateTimeFormatter

class SideScreensTest : HostTest() {

    private fun open(item: Int): android.app.Activity {
        val main = start(MainActivity::class.java)
        main.findViewById<View>(item).performClick()
        // Class.forName loads the class named in the intent, and asSubclass fails if it is not an
        // Activity; passing the same intent lets its extras reach the screen.
        return shadowOf(main).nextStartedActivity.let { start(Class.forName(it.component!!.className).asSubclass(android.app.Activity::class.java), it) }
    }

    @Test
    fun overviewChartsThePlaysOfTheLastSevenDays() {
        val token = loginAs(mobile())
        addVideo(token, 1, "统计用作品")
        // single() fails unless exactly one status-1 video exists; review gets true and no reason
        // here, unlike the false call with a reason in the works test.
        StubServer.review(myVideos(token, 1).single(), true)
        // The profile's works grid opens the player, whose first video starts and posts its play. (The main
        // screen is not started: its home feed would play the new video too.)
        val profile = start(MainUserInfoActivity::class.java, Intent(RuntimeEnvironment.getApplication(), MainUserInfoActivity::class.java)
            .putExtra("EXTRA_NAME_USER_INFO", User(StubServer.userIdOf(token)!!, "", null, "", User.Who.USER_ME)))
        var works: RecyclerView? = null
        // The grid is read as a BaseQuickAdapter of any types and waited on until it holds the one
        // video.
        settle { works = profile.findViewById(R.id.rvMineVideoBody); (works?.adapter as? BaseQuickAdapter<*, *>)?.data?.size == 1 }
        row(works!!, 0).performClick()
        val player = follow(profile, UserVideoActivity::class.java)
        settle { player.findViewById<CustomGSYVideoPlayer>(R.id.gsyVideoPlayer)?.currentState == StandardGSYVideoPlayer.CURRENT_STATE_PLAYING }
        // After the player reaches the playing state, the test waits for the last entry of the
        // stat data to count one view.
        settle { api("/api/user/stat", token).getAsJsonArray("data").last().asJsonObject["views"].asInt == 1 }

        val chart = start(MainOverviewActivity::class.java).findViewById<LineChart>(R.id.lineChart)
        settle { chart.data != null }
        // Seven MM-dd labels, oldest first, ending with the current date; the x values 0 to 6
        // format through the axis formatter to these labels.
        val days = (6L downTo 0L).map { LocalDate.now().minusDays(it).format(DateTimeFormatter.ofPattern("MM-dd")) }
        assertEquals(days, (0..6).map { chart.xAxis.valueFormatter.getFormattedValue(it.toFloat()) })
        assertEquals((0..6).map { it.toFloat() }, chart.data!!.dataSets[0].entries.map { it.x })
        // Only the last point, x 6, holds the single view; the six earlier days are 0.
        assertEquals(listOf(0f, 0f, 0f, 0f, 0f, 0f, 1f), chart.data!!.dataSets[0].entries.map { it.y })
    }

    @Test
    fun feedbackNeedsTypeAndContentThenSubmits() {
        val token = loginAs(mobile())
        val me = StubServer.userIdOf(token)
        val a = open(R.id.tvMainFeedback) as MainFeedbackActivity
        val confirm = a.findViewById<TextView>(R.id.tvFeedbackConfirm)
        a.findViewById<EditText>(R.id.etFeedbackContent).setText("播放时偶尔卡顿")
        // Without a type nothing is sent.
        assertFalse(confirm.isEnabled)
        // This click happens while the button is disabled and must send nothing.
        confirm.performClick()
        a.findViewById<View>(R.id.tvFeedbackType).performClick()
        assertEquals("请选择反馈类型", text(pop(R.id.tvPopupDialogTitle)))
        // Completing the picker without moving it selects "功能异常", which is sent as type 1 and
        // enables confirm.
        pop<View>(R.id.tvDialogPickerComplete).performClick()
        assertEquals("功能异常", a.findViewById<TextView>(R.id.tvFeedbackType).text.toString())
        assertTrue(confirm.isEnabled)
        confirm.performClick()
        assertEquals("提交成功，感谢您的反馈", text(pop(R.id.tvDialogHintMsg)))
        // records are filtered to this user, so a single map equal to the submitted fields also
        // shows that the earlier disabled click added nothing.
        assertEquals(listOf(mapOf("user_id" to me, "type" to 1, "content" to "播放时偶尔卡顿")),
            StubServer.records("feedback").filter { it["user_id"] == me })
        pop<View>(R.id.tvDialogHintConfirm).performClick()
        // Confirming the success dialog finishes the activity.
        assertTrue(a.isFinishing)
    }

    @Test
    fun settingsOpenTextsBindAndLogOut() {
        loginAs(mobile())
        val a = open(R.id.tvMainSetting) as MainSettingActivity
        // next clicks an entry and returns the intent it started, taken from the shadow's queue.
        val next = { id: Int -> a.findViewById<View>(id).performClick(); shadowOf(a).nextStartedActivity }
        next(R.id.tvSettingAgreement).let {
            assertEquals(MainRichTextActivity::class.java.name, it.component?.className)
            assertEquals("user_agreement_text", it.getStringExtra("EXTRA_KEY_NAME"))
        }
        // For the privacy entry only the name extra is checked.
        assertEquals("privacy_policy_text", next(R.id.tvSettingPrivacy).getStringExtra("EXTRA_KEY_NAME"))
        next(R.id.tvSettingBind).let {
            assertEquals(AccessActivity::class.java.name, it.component?.className)
            // The bind entry opens AccessActivity with EXTRA_NAME_BIND set to true.
            assertTrue(it.getBooleanExtra("EXTRA_NAME_BIND", false))
        }
        next(R.id.tvSettingLogout).let {
            assertEquals(MainActivity::class.java.name, it.component?.className)
            // Logout restarts MainActivity with FLAG_ACTIVITY_CLEAR_TASK, finishes the settings
            // screen, and leaves TOKEN and USER_INFO_ME empty.
            assertTrue(it.flags and Intent.FLAG_ACTIVITY_CLEAR_TASK != 0)
        }
        assertTrue(a.isFinishing)
        assertEquals("", SPStaticUtils.getString(TOKEN))
        assertEquals("", SPStaticUtils.getString(USER_INFO_ME))
    }
}
