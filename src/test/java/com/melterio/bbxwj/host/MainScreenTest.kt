/*
 * Drives MainActivity under Robolectric through the HostTest helpers. The bottom radio buttons
 * switch the NoScrollViewPager, the end drawer's lock mode follows the selected tab, and the
 * contact entry opens a popup whose confirm starts a dial intent. Each test starts its own
 * activity with start, so HostTest closes it afterwards. Lock modes, drawer slides and popups are
 * awaited with settle, which moves the main looper's clock between checks.
 */
package com.melterio.bbxwj.host

import android.content.Intent
import android.view.Gravity
import android.widget.RadioButton
import androidx.drawerlayout.widget.DrawerLayout
import com.blankj.utilcode.util.SPStaticUtils
import com.melterio.bbxwj.R
import com.melterio.bbxwj.app.TOKEN
import com.melterio.bbxwj.main.access.AccessActivity
import com.melterio.bbxwj.main.host.MainActivity
import com.module.lemlin.custom.NoScrollViewPager
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf

class MainScreenTest : HostTest() {

    @Test
    fun msgTabWithoutTokenAsksForLoginAndKeepsThePage() {
        // An empty TOKEN is stored before MainActivity starts, which is the no-login case this
        // test checks.
        SPStaticUtils.put(TOKEN, "")
        val main = start(MainActivity::class.java)
        val drawer = main.findViewById<DrawerLayout>(R.id.drawerMainBody)
        // Waits until the end drawer reports locked closed, the mode it has away from the mine
        // tab.
        settle { drawer.getDrawerLockMode(Gravity.END) == DrawerLayout.LOCK_MODE_LOCKED_CLOSED }
        main.findViewById<RadioButton>(R.id.rbMainBottomMsg).performClick()
        // The click starts AccessActivity, and the asserts below check that home stays checked and
        // the pager stays on page 0.
        assertEquals(AccessActivity::class.java.name, shadowOf(main).nextStartedActivity.component?.className)
        assertTrue(main.findViewById<RadioButton>(R.id.rbMainBottomHome).isChecked)
        assertFalse(main.findViewById<RadioButton>(R.id.rbMainBottomMsg).isChecked)
        assertEquals(0, main.findViewById<NoScrollViewPager>(R.id.vpMainBody).currentItem)
    }

    @Test
    fun drawerOpensOnlyOnMineAndBackClosesItFirst() {
        // mobile() builds "136" plus eight random digits, so each run logs in as a new user.
        loginAs(mobile())
        val main = start(MainActivity::class.java)
        val drawer = main.findViewById<DrawerLayout>(R.id.drawerMainBody)
        main.findViewById<RadioButton>(R.id.rbMainBottomMsg).performClick()
        // The message tab is pager page 2 and mine is page 3; the two settle calls check that the
        // drawer unlocks only on mine.
        assertEquals(2, main.findViewById<NoScrollViewPager>(R.id.vpMainBody).currentItem)
        settle { drawer.getDrawerLockMode(Gravity.END) == DrawerLayout.LOCK_MODE_LOCKED_CLOSED }
        main.findViewById<RadioButton>(R.id.rbMainBottomMine).performClick()
        assertEquals(3, main.findViewById<NoScrollViewPager>(R.id.vpMainBody).currentItem)
        settle { drawer.getDrawerLockMode(Gravity.END) == DrawerLayout.LOCK_MODE_UNLOCKED }
        main.findViewById<android.view.View>(R.id.ivMainMineSide).performClick()
        // No frames are drawn here, so the drawer's slide is stepped as drawing would.
        settle { drawer.computeScroll(); drawer.isDrawerOpen(Gravity.END) }
        main.onBackPressed()
        // Back with the drawer open closes it rather than finishing: the slide is stepped until
        // the drawer is no longer visible, and isFinishing stays false.
        settle { drawer.computeScroll(); !drawer.isDrawerVisible(Gravity.END) }
        assertFalse(main.isFinishing)
    }

    @Test
    fun contactShowsAndDialsTheServersHotline() {
        val main = start(MainActivity::class.java)
        main.findViewById<android.view.View>(R.id.tvMainContact).performClick()
        // pop waits until the view with that id is shown in the top-most popup window holding it.
        assertEquals("联系客服", text(pop(R.id.tvDialogHintTitle)))
        assertEquals("400-800-1234", text(pop(R.id.tvDialogHintMsg)))
        pop<android.view.View>(R.id.tvDialogHintConfirm).performClick()
        val dial = shadowOf(main).nextStartedActivity
        // Confirm starts an ACTION_DIAL intent whose tel: URI carries the number shown in the
        // dialog.
        assertEquals(Intent.ACTION_DIAL, dial.action)
        assertEquals("tel:400-800-1234", dial.dataString)
    }
}
