/*
 * The start command (README: mvn -q test -Dtest=AppStart): Robolectric stands in for the Android host. It starts
 * the replacement server, then the app from its manifest (the application, the MAIN/LAUNCHER activity, the
 * activity that one starts) and prints what the main screen shows. The host's part only.
 */
package stubs.server

import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Rect
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.view.WindowManagerGlobal
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.chad.library.adapter.base.BaseQuickAdapter
import com.google.android.material.tabs.TabLayout
import com.melterio.bbxwj.R
import com.melterio.bbxwj.entity.VideoList
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class AppStart {

    @Test
    fun start() {
        StubServer.start()
        val app = RuntimeEnvironment.getApplication()
        // Android creates the manifest's content providers at process start; Robolectric only on first use.
        app.packageManager.getPackageInfo(app.packageName, PackageManager.GET_PROVIDERS).providers.orEmpty()
            .forEach { app.contentResolver.acquireContentProviderClient(it.authority)?.close() }
        val launcher = app.packageManager.queryIntentActivities(
            Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.packageName), 0
        ).first().activityInfo.name
        println("[AppStart] ${app.javaClass.name} started; launcher $launcher")
        val splash = launch(Intent(Intent.ACTION_MAIN).setClassName(app, launcher))
        Thread.sleep(1600)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500))
        val next = shadowOf(splash).nextStartedActivity ?: error("$launcher started nothing")
        val main = launch(next)
        println("[AppStart] ${next.component?.className} shown")

        val end = System.currentTimeMillis() + 30000
        val tabs = main.findViewById<TabLayout>(R.id.tabMainHomeCategory)
        var feed: List<VideoList> = emptyList()
        while (System.currentTimeMillis() < end && feed.isEmpty()) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(50)
            // On a first start the agreement popup asks first; accept it as the user would.
            val popup = WindowManagerGlobal.getInstance().windowViews.flatMap { views(it) }.filter { it.isShown }
            popup.firstOrNull { it.id == R.id.tvDialogHintConfirm }?.let {
                println("[AppStart] popup: " + (popup.first { v -> v.id == R.id.tvDialogHintTitle } as TextView).text + " -> " + (it as TextView).text)
                it.performClick()
            }
            feed = views(main.findViewById(R.id.vp2MainHomeVideo)).filter { it.id == R.id.rvVideoBody && it.getGlobalVisibleRect(Rect()) }
                .mapNotNull { ((it as RecyclerView).adapter as? BaseQuickAdapter<*, *>)?.data }
                .firstOrNull { it.isNotEmpty() }?.filterIsInstance<VideoList>().orEmpty()
        }
        val names = (0 until tabs.tabCount).map { tabs.getTabAt(it)!!.let { t -> if (t.isSelected) "[${t.text}]" else "${t.text}" } }
        println("[AppStart] home categories: " + names.joinToString("  "))
        check(feed.isNotEmpty()) { "the home feed showed no video within 30 s" }
        feed.take(5).forEach { println("[AppStart] video ${it.id} by ${it.user.nickname}: ${it.description}" + if (it.type == 2) "  (广告: ${it.adv_title})" else "") }
    }

    private fun launch(intent: Intent): Activity =
        Robolectric.buildActivity(Class.forName(intent.component!!.className).asSubclass(Activity::class.java), intent).setup().get()

    private fun views(v: View): List<View> = listOf(v) + if (v is ViewGroup) (0 until v.childCount).flatMap { views(v.getChildAt(it)) } else emptyList()
}
