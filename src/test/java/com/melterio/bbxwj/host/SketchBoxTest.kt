/*
 * Drives the two draft boxes opened from the main screen's drawer: the video box lists, opens and
 * deletes drafts, and the private box is locked behind a six-digit access password. That password
 * is either set with an SMS code read back from StubServer or checked by the server. Each test
 * logs a user in, seeds videos through HostTest helpers, opens a box with box, then acts on its
 * views. Views inside popup windows are reached through pop. Every state change is awaited with
 * settle before anything is asserted.
 */
package com.melterio.bbxwj.host

import android.view.View
import android.widget.EditText
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.melterio.bbxwj.R
import com.melterio.bbxwj.main.host.MainActivity
import com.melterio.bbxwj.main.host.side.MainSketchBoxActivity
import com.melterio.bbxwj.main.video.VideoEditingActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import stubs.server.StubServer

class SketchBoxTest : HostTest() {

    /** Opens a draft box from the drawer: [item] is tvMainSketchVideo or tvMainSketchPrivate. */
    private fun box(item: Int): MainSketchBoxActivity {
        val main = start(MainActivity::class.java)
        main.findViewById<View>(item).performClick()
        // The click only asks for the box to open; follow is given main and the expected class,
        // and the box it returns is what each test drives.
        return follow(main, MainSketchBoxActivity::class.java)
    }

    /**
     * Reads the adapter's data rather than bound rows, so a check can pass before rows are laid
     * out. An empty list means either nothing has loaded yet or everything was deleted.
     */
    private fun descriptions(a: MainSketchBoxActivity) = a.sketchAdapter.data.map { it.description }

    /**
     * Popup fields are looked up through pop rather than through the activity, then given the
     * text.
     */
    private fun type(id: Int, value: String) = pop<EditText>(id).setText(value)

    @Test
    fun videoDraftBoxListsOpensAndDeletesSelected() {
        val token = loginAs(mobile())
        // Two videos are seeded: the one added with 2 is expected in the video box, and the one
        // added with 1 must stay out of it.
        addVideo(token, 2, "草稿一")
        addVideo(token, 1, "已提交审核")
        val a = box(R.id.tvMainSketchVideo)
        assertEquals("视频草稿箱", a.findViewById<TextView>(R.id.tvSketchBoxTitle).text.toString())
        // Requiring exactly this one description both waits for the load and shows that the video
        // added with 1 is left out.
        settle { descriptions(a) == listOf("草稿一") }
        val rv = a.findViewById<RecyclerView>(R.id.rvSketchBoxBody)
        row(rv, 0).performClick()
        // Outside edit mode, tapping a row starts VideoEditingActivity; only the next started
        // intent is checked.
        assertEquals(VideoEditingActivity::class.java.name, shadowOf(a).nextStartedActivity.component?.className)

        // Edit mode turns row taps into selection, and with nothing selected the delete button
        // starts disabled.
        a.findViewById<View>(R.id.tvSketchBoxEdit).performClick()
        val delete = a.findViewById<TextView>(R.id.tvSketchBoxDelete)
        assertFalse(delete.isEnabled)
        row(rv, 0).performClick()
        // Selecting one row enables delete and writes the count, here 1, into its label.
        settle { delete.text.toString() == "删除(1)" && delete.isEnabled }
        assertTrue(a.sketchAdapter.data[0].isChecked)
        delete.performClick()
        // Deletion goes through a confirmation dialog whose button lives in a popup window.
        pop<View>(R.id.tvDialogHintConfirm).performClick()
        // After deletion the list is empty and isAction is false again, so the screen has left
        // edit mode.
        settle { descriptions(a).isEmpty() && !a.sketchAdapter.isAction }
        // On the server no video is left under 4 and the one added with 1 still exists, so only
        // the selected draft was removed.
        assertTrue(myVideos(token, 4).isEmpty())
        assertEquals(1, myVideos(token, 1).size)
    }

    @Test
    fun privateBoxWithoutPasswordOffersSettingAndExitFinishes() {
        loginAs(mobile())
        // A freshly logged-in user has no access password, so the box opens with a hint dialog
        // whose confirm button offers to set one.
        val a = box(R.id.tvMainSketchPrivate)
        assertEquals("去设置", text(pop(R.id.tvDialogHintConfirm)))
        pop<View>(R.id.tvDialogHintCancel).performClick()
        assertTrue(a.isFinishing)
    }

    @Test
    fun privateBoxSetsPasswordByCodeThenUnlocksWithIt() {
        val mobile = mobile()
        val token = loginAs(mobile)
        // The video added with 3 is what the private box should list once it is unlocked.
        addVideo(token, 3, "私密草稿")
        val a = box(R.id.tvMainSketchPrivate)
        // Confirming the hint opens the password-setting popup, with the first-setup title and the
        // account's phone number.
        pop<View>(R.id.tvDialogHintConfirm).performClick()
        assertEquals("访问密码设置", text(pop(R.id.tvPwdSettingTitle)))
        assertEquals(mobile, text(pop(R.id.tvPwdSettingPhone)))
        pop<View>(R.id.tvPwdSettingCodeGet).performClick()
        // Requesting a code makes StubServer hold one for the number and starts a countdown, after
        // which the button text begins with the remaining-time prefix.
        settle { StubServer.smsCode(mobile) != null && text(pop(R.id.tvPwdSettingCodeGet))!!.startsWith("剩余") }
        type(R.id.etPwdSettingCodeVerify, StubServer.smsCode(mobile)!!)
        type(R.id.etPwdSettingPassword, "246810")
        type(R.id.etPwdSettingPasswordSure, "246810")
        // Confirming a matching six-digit pair saves the password, and the verify popup follows.
        pop<View>(R.id.tvPwdSettingConfirm).performClick()
        type(R.id.etPwdVerifyPassword, "246810")
        assertEquals(1, com.melterio.bbxwj.app.RZApplication.userInfoMe()!!.password_set)
        pop<View>(R.id.tvPwdVerifyConfirm).performClick()
        // Verifying with the new password loads the private drafts, which hold only the one added
        // with 3.
        settle { descriptions(a) == listOf("私密草稿") }
    }

    @Test
    fun privateBoxWrongPasswordShowsServerMessageAndForgotOpensSetting() {
        // The seeded user whose private-draft password is 123456.
        loginAs("13800000002")
        val a = box(R.id.tvMainSketchPrivate)
        // Six digits pass the local check, so the request is sent and the server's refusal comes
        // back as the toast.
        type(R.id.etPwdVerifyPassword, "654321")
        pop<View>(R.id.tvPwdVerifyConfirm).performClick()
        settle { lastToast() == "访问密码错误" }
        // A refused password leaves the list unloaded.
        assertTrue(a.sketchAdapter.data.isEmpty())
        pop<View>(R.id.tvPwdVerifyForgot).performClick()
        // The forgot link reuses the setting popup, but with the forgot-password title instead of
        // the first-setup one.
        assertEquals("忘记密码？", text(pop(R.id.tvPwdSettingTitle)))
    }

    @Test
    fun passwordPopupsKeepSixDigitAndRepeatChecks() {
        loginAs("13800000002")
        val a = box(R.id.tvMainSketchPrivate)
        // Five digits fail the local six-digit check.
        type(R.id.etPwdVerifyPassword, "12345")
        pop<View>(R.id.tvPwdVerifyConfirm).performClick()
        settle { lastToast() == "请输入6位数字密码！" }
        pop<View>(R.id.tvPwdVerifyForgot).performClick()
        // The code field is filled so that only the password checks can fail; 12345 has five
        // digits.
        type(R.id.etPwdSettingCodeVerify, "0000")
        type(R.id.etPwdSettingPassword, "12345")
        type(R.id.etPwdSettingPasswordSure, "12345")
        pop<View>(R.id.tvPwdSettingConfirm).performClick()
        settle { lastToast() == "请输入6位数字密码！" }
        type(R.id.etPwdSettingPassword, "123456")
        // Both entries now have six digits, but 123456 and 123457 differ, so the repeat check
        // fails.
        type(R.id.etPwdSettingPasswordSure, "123457")
        pop<View>(R.id.tvPwdSettingConfirm).performClick()
        settle { lastToast() == "确认密码错误！" }
        // Neither failed check closes the setting popup.
        assertTrue(a.pwdSettingPopup.isShowing)
    }
}
