/*
 * Checks how MainActivity reacts at start-up to the version the shared test server reports. Each
 * test sets the server's apkVersion, upNeed or versionDown and starts the activity. It then polls
 * with waitFor for one of three outcomes: the update dialog shows, the installer intent is
 * started, or the settings reach the BOX_SHARE_SHARESPACE preferences. resetServer puts those
 * three fields back after every test, because TestServer's object lives for the whole run and
 * other test classes use it too.
 */
package com.ixlano.www

import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.os.Looper
import android.view.View
import android.widget.TextView
import app.jsbridge.BoxUtil
import com.king.app.updater.service.DownloadService
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
class UpdateTest {
    private val server = TestServer.server
    private val app = RuntimeEnvironment.getApplication()

    @After
    fun resetServer() {
        server.apkVersion = null
        server.upNeed = false
        server.versionDown = false
    }

    private fun start(): MainActivity {
        // Sets this flag in the cache that BoxUtil reads and writes before the activity is built,
        // so the activity sees it from its first lifecycle step.
        BoxUtil.writeCache(app, BoxUtil.readCache(app).apply { put("USER_PERMISSION_OF_PRIVILAGE_250805", true) })
        return Robolectric.buildActivity(MainActivity::class.java).setup().get()
    }

    /**
     * Gives null unless the latest dialog is still showing and holds a btnOK view, so a closed
     * dialog or another kind of dialog does not count as the update dialog.
     */
    private fun updateDialog() = ShadowDialog.getLatestDialog()?.takeIf { it.isShowing && it.findViewById<View>(R.id.btnOK) != null }

    @Test
    fun aNewerVersionOffersTheUpdateAndCancelClosesIt() {
        // the installed app is 1.9; the server offers 1.10
        shadowOf(app.packageManager).getInternalMutablePackageInfo(app.packageName).versionName = "1.9"
        // This is newer only when the version parts are compared as numbers (10 > 9); compared as
        // text, "1.10" sorts before "1.9".
        server.apkVersion = "1.10"
        start()
        waitFor("the update dialog") { updateDialog() != null }
        val dialog = updateDialog()!!
        assertEquals("检测到更新", dialog.findViewById<TextView>(R.id.tvTitle).text.toString())
        assertEquals(server.apkInfo, dialog.findViewById<TextView>(R.id.tvContent).text.toString())
        dialog.findViewById<View>(R.id.btnCancel).performClick()
        waitFor("the dialog to close") { !dialog.isShowing }
    }

    @Test
    fun updateDownloadsTheApkChecksItAndHandsItToTheInstaller() {
        server.apkVersion = "9.9"
        // With upNeed set, the dialog offers no way out: the test expects btnCancel to be GONE.
        server.upNeed = true
        start()
        waitFor("the update dialog") { updateDialog() != null }
        val dialog = updateDialog()!!
        assertEquals(View.GONE, dialog.findViewById<View>(R.id.btnCancel).visibility)
        // the app's download service, bound as Android would bind it
        val service = Robolectric.buildService(DownloadService::class.java).create().get()
        // Any bindService call for DownloadService now gets this service's binder, so the click
        // below reaches the service created above.
        shadowOf(app).setComponentNameAndServiceForBindService(ComponentName(app, DownloadService::class.java), service.onBind(Intent()))
        dialog.findViewById<View>(R.id.btnOK).performClick()
        var install: Intent? = null
        // nextStartedActivity takes the intent off the queue, so it is kept in install for the
        // checks that follow.
        waitFor("the installer") { install = shadowOf(app).nextStartedActivity; install != null }
        assertEquals(Intent.ACTION_VIEW, install!!.action)
        assertEquals("application/vnd.android.package-archive", install!!.type)
        assertTrue(server.requests.any { it.path.endsWith(".apk") })
        waitFor("the dialog to close") { !dialog.isShowing }
    }

    @Test
    fun theSameVersionOffersNothing() {
        start()
        waitFor("the settings") { app.getSharedPreferences("BOX_SHARE_SHARESPACE", Context.MODE_PRIVATE).getString("APP_CHANEL_MAP", null) != null }
        // The settings arriving does not prove the version check has ended; the pause and the idle
        // give a late dialog time to show before the check that none did.
        Thread.sleep(300)
        shadowOf(Looper.getMainLooper()).idle()
        assertNull(updateDialog())
    }

    @Test
    fun aFailedCheckStillLoadsTheSettings() {
        server.versionDown = true
        val prefs = app.getSharedPreferences("BOX_SHARE_SHARESPACE", Context.MODE_PRIVATE)
        start()
        // Both preference values must arrive even though the version request fails.
        waitFor("the settings") { prefs.getString("sharetitle", "") != "" && prefs.getString("APP_CHANEL_MAP", null) != null }
        assertEquals(null, updateDialog())
    }
}
