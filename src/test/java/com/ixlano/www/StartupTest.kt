/*
 * Robolectric tests for how MainActivity starts: the agreement screen in FirstActivity and both
 * answers to it, the no-network timer, loading the home page and server settings, deep links,
 * crash reports uploaded at the next start, and the app's local file server. Tests that go past
 * the agreement call agreed() first, so MainActivity goes straight to loading. Results are read
 * from shared preferences, the web view's last loaded URL, toasts, and the test server's request
 * and upload records.
 */
package com.ixlano.www

import android.content.Context
import android.content.Intent
import android.graphics.Rect
import android.net.ConnectivityManager
import android.net.Uri
import android.view.View
import android.widget.FrameLayout
import app.jsbridge.KeyboardHeightListener
import app.jsbridge.SharedViewState
import app.main.callback.crash.CrashHandler
import org.junit.Assert.assertFalse
import org.robolectric.shadows.ShadowSystemClock
import org.robolectric.shadows.ShadowToast
import okhttp3.OkHttpClient
import okhttp3.Request
import java.net.URLEncoder
import java.time.Duration
import android.os.Looper
import android.webkit.WebView
import app.jsbridge.BoxUtil
import com.ixlano.www.app.IxlaNoApp
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.io.File

@RunWith(RobolectricTestRunner::class)
class StartupTest {
    private val server = TestServer.server

    private fun prefs() = RuntimeEnvironment.getApplication().getSharedPreferences("BOX_SHARE_SHARESPACE", Context.MODE_PRIVATE)

    @Test
    fun firstStartShowsTheAgreementAndAgreeGoesOn() {
        // Without the agreement flag, MainActivity starts FirstActivity for a result with request
        // code 10.
        val controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        val main = controller.get()
        val started = shadowOf(main).nextStartedActivityForResult
        assertEquals(FirstActivity::class.java.name, started.intent.component!!.className)
        assertEquals(10, started.requestCode)

        val first = Robolectric.buildActivity(FirstActivity::class.java, started.intent).setup().get()
        first.findViewById<View>(R.id.txt_button_userService).performClick()
        // The service link loads the bundled service.html asset into FirstActivity's web view.
        assertEquals("file:///android_asset/service.html", shadowOf(first.getMAgentWeb().webCreator.webView).lastLoadedUrl)
        first.findViewById<View>(R.id.txt_title_button_ok).performClick()
        assertTrue(first.isFinishing)
        assertEquals(true, BoxUtil.readCache(main).getBoolean("USER_PERMISSION_OF_PRIVILAGE_250805"))

        // Passing RESULT_OK back lets the start continue: the Tencent object is made and the home
        // page loads.
        shadowOf(main).receiveResult(started.intent, android.app.Activity.RESULT_OK, null)
        assertNotNull(main.tencent)
        waitFor("the home page") { prefs().getString("APP_CHANEL_MAP", null) != null && main.maskImage.visibility == View.GONE }
    }

    @Test
    fun disagreeFinishesEveryActivity() {
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val first = Robolectric.buildActivity(FirstActivity::class.java, shadowOf(main).nextStartedActivityForResult.intent).setup().get()
        first.findViewById<View>(R.id.txt_title_button_no).performClick()
        assertTrue(main.isFinishing)
        // Disagreeing writes no flag, so the cache reads null.
        assertEquals(null, BoxUtil.readCache(main).getBoolean("USER_PERMISSION_OF_PRIVILAGE_250805"))
    }

    private fun agreed() = BoxUtil.writeCache(RuntimeEnvironment.getApplication(),
        BoxUtil.readCache(RuntimeEnvironment.getApplication()).apply { put("USER_PERMISSION_OF_PRIVILAGE_250805", true) })

    @Test
    fun withoutANetworkTheTimerToastsAndFinishes() {
        agreed()
        val cm = RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager::class.java)
        // With no default or active network, isNetworkConnected is false.
        shadowOf(cm).setDefaultNetworkActive(false)
        shadowOf(cm).setActiveNetworkInfo(null)
        // Counted first so the final check proves the start made no version request.
        val versionChecks = server.requests.count { it.path.contains("version/ver") }
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        assertFalse(main.isNetworkConnected)
        // Moves the clock 11 seconds, then idles the main looper so the delayed timer runs and
        // toasts.
        ShadowSystemClock.advanceBy(Duration.ofSeconds(11))
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals("示例应用需要联网，请保障网络通常情况下，再启动APP", ShadowToast.getTextOfLatestToast())
        assertTrue(main.isFinishing)
        assertEquals(versionChecks, server.requests.count { it.path.contains("version/ver") })
    }

    @Test
    fun startUpLoadsTheHomePageFromTheServer() {
        agreed()
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        // With the agreement already given, no other activity is started.
        assertEquals(null, shadowOf(main).nextStartedActivity)
        assertTrue(main.isNetworkConnected)
        waitFor("the home page") { main.maskImage.visibility == View.GONE }
        assertEquals(server.baseUrl(), prefs().getString("HOME_DOMAIN_URL", ""))
        // WAP_URL is the home domain with appwap/#/ appended, and the home page loads
        // pages/index/menus under it.
        assertEquals(server.baseUrl() + "appwap/#/", prefs().getString("WAP_URL", ""))
        val webView: WebView = main.homeFragment.agentWeb.webCreator.webView
        assertEquals(server.baseUrl() + "appwap/#/pages/index/menus", shadowOf(webView).lastLoadedUrl)
        waitFor("the settings") { prefs().getString("shareIcon", "") != "" && BoxUtil.getShareIconBytes(main) != null }
        assertTrue(prefs().getString("APP_CHANEL_MAP", "")!!.startsWith("["))
        assertTrue((main.application as IxlaNoApp).fileServer!!.isAlive)

        // the keyboard helper fits the content to the visible frame
        val frame = Rect()
        main.window.decorView.getWindowVisibleDisplayFrame(frame)
        // Set to 1 so the assertion proves the listener rewrote the height to the frame's bottom.
        SharedViewState.layoutParams!!.height = 1
        KeyboardHeightListener.INSTANCE.onGlobalLayout()
        assertEquals(frame.bottom, main.findViewById<FrameLayout>(android.R.id.content).getChildAt(0).layoutParams.height)
    }

    @Test
    fun aLinkGivenToTheAppOpensUnderTurl() {
        agreed()
        val link = Intent(Intent.ACTION_VIEW, Uri.parse("boxapp://www.box.example/pages/doc/index?id=5&furl=a/b.pdf"))
        val controller = Robolectric.buildActivity(MainActivity::class.java, link).setup()
        val main = controller.get()
        waitFor("the home page") { main.maskImage.visibility == View.GONE }
        // The link's path and query become turl: furl=a/b.pdf is encoded to a%2Fb.pdf, then the
        // whole value is URL-encoded again.
        assertEquals(server.baseUrl() + "appwap/#/pages/index/menus?turl=" + URLEncoder.encode("pages/doc/index?id=5&furl=a%2Fb.pdf", "UTF-8"),
            shadowOf(main.homeFragment.agentWeb.webCreator.webView).lastLoadedUrl)
        // A later intent with a url extra is kept as jumpTargetUrl.
        controller.newIntent(Intent().putExtra("url", "pages/my/index"))
        assertEquals("pages/my/index", main.jumpTargetUrl)
    }

    @Test
    fun aCrashIsWrittenAndUploadedAtTheNextStart() {
        agreed()
        val app = RuntimeEnvironment.getApplication()
        // The handler writes the stack trace to a file whose path it stores under CRASH_FILE_NAME
        // in the "crash" preferences.
        CrashHandler.getInstance().uncaughtException(Thread.currentThread(), IllegalStateException("boom"))
        val crashFile = File(app.getSharedPreferences("crash", Context.MODE_PRIVATE).getString("CRASH_FILE_NAME", "")!!)
        assertTrue(crashFile.readText().contains("IllegalStateException: boom"))
        Robolectric.buildActivity(MainActivity::class.java).setup()
        // The next start uploads the file under its own name, with its exact content.
        waitFor("the upload") { server.uploads.any { it.fileName == crashFile.name } }
        assertEquals(crashFile.readText(), String(server.uploads.first { it.fileName == crashFile.name }.bytes))
    }

    @Test
    fun theLocalFileServerServesTheCacheFolder() {
        val app = RuntimeEnvironment.getApplication() as IxlaNoApp
        // No agreement is needed: the server runs from the application, which stores its port in
        // the cache.
        val port = BoxUtil.readCache(app).getIntValue("FILESERVER_PORT_KEY")
        assertEquals(app.fileServer!!.listeningPort, port)
        // The port is even and at least 1978.
        assertTrue(port >= 1978 && port % 2 == 0)
        File(app.externalCacheDir, "page.jpg").writeBytes(byteArrayOf(1, 2, 3))
        val client = OkHttpClient()
        // the home page's server may read the files from its pages
        val home = server.baseUrl().removeSuffix("/")
        client.newCall(Request.Builder().url("http://127.0.0.1:$port/page.jpg").header("Origin", home).build()).execute().use {
            assertEquals(200, it.code)
            // The Origin sent is echoed back, so pages from the home server can read the files.
            assertEquals(home, it.header("Access-Control-Allow-Origin"))
            assertTrue(it.body!!.bytes().contentEquals(byteArrayOf(1, 2, 3)))
        }
        // An encoded ../ path gets 404 rather than a file outside the cache folder.
        client.newCall(Request.Builder().url("http://127.0.0.1:$port/%2E%2E/x").build()).execute().use { assertEquals(404, it.code) }
        // Terminating the application stops the file server.
        app.onTerminate()
        assertFalse(app.fileServer!!.isAlive)
    }
}
