package com.ixlano.www

import android.content.Context
import android.os.Looper
import android.webkit.WebView
import app.jsbridge.BoxUtil
import com.ixlano.www.app.IxlaNoApp
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import stubs.server.StubServer
import java.io.File

@RunWith(RobolectricTestRunner::class)
class StartupTest {
    private lateinit var server: StubServer

    @Before
    fun startServer() {
        server = StubServer.start(0, File("target/stub-data").apply { mkdirs() })
        System.setProperty("ixlano.server", server.baseUrl())
    }

    @After
    fun stopServer() {
        server.stop()
        System.clearProperty("ixlano.server")
    }

    private fun waitFor(what: String, condition: () -> Boolean) {
        val end = System.currentTimeMillis() + 20000
        while (!condition()) {
            assertTrue("timed out waiting for $what", System.currentTimeMillis() < end)
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(20)
        }
    }

    private fun prefs() = RuntimeEnvironment.getApplication().getSharedPreferences("BOX_SHARE_SHARESPACE", Context.MODE_PRIVATE)

    @Test
    fun firstStartShowsTheAgreementAndAgreeGoesOn() {
        val controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        val main = controller.get()
        val started = shadowOf(main).nextStartedActivityForResult
        assertEquals(FirstActivity::class.java.name, started.intent.component!!.className)
        assertEquals(10, started.requestCode)

        val first = Robolectric.buildActivity(FirstActivity::class.java, started.intent).setup().get()
        first.findViewById<android.view.View>(R.id.txt_button_userService).performClick()
        assertEquals("file:///android_asset/service.html", shadowOf(first.getMAgentWeb().webCreator.webView).lastLoadedUrl)
        first.findViewById<android.view.View>(R.id.txt_title_button_ok).performClick()
        assertTrue(first.isFinishing)
        assertEquals(true, BoxUtil.readCache(main).getBoolean("USER_PERMISSION_OF_PRIVILAGE_250805"))

        shadowOf(main).receiveResult(started.intent, android.app.Activity.RESULT_OK, null)
        assertNotNull(main.tencent)
        waitFor("the home page") { prefs().getString("APP_CHANEL_MAP", null) != null && main.maskImage.visibility == android.view.View.GONE }
    }

    @Test
    fun startUpLoadsTheHomePageFromTheServer() {
        BoxUtil.writeCache(RuntimeEnvironment.getApplication(), BoxUtil.readCache(RuntimeEnvironment.getApplication()).apply { put("USER_PERMISSION_OF_PRIVILAGE_250805", true) })
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        assertTrue(main.isNetworkConnected)
        waitFor("the home page") { main.maskImage.visibility == android.view.View.GONE }
        assertEquals(server.baseUrl(), prefs().getString("HOME_DOMAIN_URL", ""))
        assertEquals(server.baseUrl() + "appwap/#/", prefs().getString("WAP_URL", ""))
        val webView: WebView = main.homeFragment.agentWeb.webCreator.webView
        assertEquals(server.baseUrl() + "appwap/#/pages/index/menus", shadowOf(webView).lastLoadedUrl)
        waitFor("the settings") { prefs().getString("shareIcon", "") != "" && BoxUtil.getShareIconBytes(main) != null }
        assertTrue(prefs().getString("APP_CHANEL_MAP", "")!!.startsWith("["))
        assertTrue((main.application as IxlaNoApp).fileServer!!.isAlive)
    }
}
