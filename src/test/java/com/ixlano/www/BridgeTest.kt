/*
 * Drives MainActivity under Robolectric through its home page's `android` bridge and checks what
 * each call starts, stores, sends to the page or kills. Every test begins with home(), which marks
 * the agreement as given, builds the activity, waits until the mask image is gone and takes the
 * bridge object from the home WebView's shadow. Results are read from the activity's shadow
 * (started activities, requested permissions, delivered results), from the WebView shadow's last
 * evaluated script, from toasts, and from the shared TestServer's recorded requests and users.
 * Process kills are only recorded by ShadowProcess, so clearKilled resets them after each test.
 */
package com.ixlano.www

import android.Manifest
import android.app.Activity
import android.app.AlertDialog
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.pm.PackageInfo
import android.graphics.Bitmap
import android.net.Uri
import android.os.Looper
import android.os.Process
import android.provider.MediaStore
import android.util.Base64
import android.view.KeyEvent
import android.view.View
import android.view.ViewGroup
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import android.webkit.WebView
import app.doc.event.DocOperation
import app.doc.event.DocOperationHolder
import app.jsbridge.BoxUtil
import com.alibaba.fastjson.JSON
import com.alibaba.fastjson.JSONArray
import com.alibaba.fastjson.JSONObject
import com.ixlano.www.activity.BoxPayActivity
import com.ixlano.www.activity.CameraActivity
import com.ixlano.www.activity.PopFrameActivity
import com.ixlano.www.activity.PrivilegeViewerActivity
import com.ixlano.www.utils.AndroidInterfaceForJS
import com.tencent.tauth.Tencent
import com.liulishuo.filedownloader.FileDownloader
import com.liulishuo.filedownloader.services.FileDownloadService
import org.apache.pdfbox.pdmodel.PDDocument
import org.apache.pdfbox.pdmodel.PDPage
import org.greenrobot.eventbus.EventBus
import org.junit.After
import org.junit.Before
import androidx.core.content.FileProvider
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowProcess
import org.robolectric.shadows.ShadowSystemClock
import org.robolectric.shadows.ShadowToast
import java.io.ByteArrayOutputStream
import java.io.File
import java.time.Duration

/** The home page's `android` bridge as WebFragment injects it, and the calls the app makes into the page. */
@RunWith(RobolectricTestRunner::class)
class BridgeTest {
    /**
     * Shared by all tests, so a test that counts requests takes the current size as a baseline
     * first.
     */
    private val server = TestServer.server
    private val app = RuntimeEnvironment.getApplication()
    /**
     * Set by home(). The reload test drives the activity's lifecycle through it.
     */
    private lateinit var controller: ActivityController<MainActivity>
    private lateinit var main: MainActivity

    @After
    fun clearKilled() = ShadowProcess.clearKilledProcesses()

    // FileProvider keeps the roots of the first test's folders in a static cache; each test has its own folders
    @Before
    fun forgetFileProviderRoots() = (FileProvider::class.java.getDeclaredField("sCache").apply { isAccessible = true }.get(null) as MutableMap<*, *>).clear()

    /** Starts the program (agreement given) and waits for the home page; returns the page's `android` object. */
    private fun home(): AndroidInterfaceForJS {
        // A read-modify-write, so other cache entries survive. It runs before buildActivity, so
        // the flag is already set while MainActivity starts.
        BoxUtil.writeCache(app, BoxUtil.readCache(app).apply { put("USER_PERMISSION_OF_PRIVILAGE_250805", true) })
        // setup() runs create, start and resume, so the home fragment and its WebView exist when
        // it returns.
        controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        main = controller.get()
        // The home page counts as loaded once the mask image is hidden.
        waitFor("the home page") { main.maskImage.visibility == View.GONE }
        // The cast fails if the page registered some other object under the name android.
        return web().getJavascriptInterface("android") as AndroidInterfaceForJS
    }

    /**
     * Shadow of the WebView that AgentWeb created in the home fragment. Evaluated scripts,
     * reloads, back navigation and the chrome client are all read from it.
     */
    private fun web() = shadowOf(main.homeFragment.agentWeb.webCreator.webView)

    /**
     * Depth-first search for the first WebView in a view tree, for screens that expose no field
     * for it. The result is null when the tree has none.
     */
    private fun webViewOf(view: View): WebView? = view as? WebView
        ?: (view as? ViewGroup)?.let { g -> (0 until g.childCount).firstNotNullOfOrNull { webViewOf(g.getChildAt(it)) } }

    /**
     * Null until some script has been evaluated in the page.
     */
    private fun lastJs() = web().lastEvaluatedJavascript

    private fun killed() = ShadowProcess.wasKilled(Process.myPid())

    /**
     * A 4x4 PNG as a base64 data URL, the form in which the page hands images to downfile and
     * filedowned.
     */
    private fun png(): String {
        val out = ByteArrayOutputStream()
        Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out)
        return "data:image/png;base64," + Base64.encodeToString(out.toByteArray(), Base64.NO_WRAP)
    }

    /**
     * Two pages, so that pageno 2 from showpdfParams is a page that exists. Each test passes its
     * own name, so the files do not clash.
     */
    private fun pdf(name: String) = File(app.externalCacheDir, name).apply {
        PDDocument().use { it.addPage(PDPage()); it.addPage(PDPage()); it.save(this) }
    }

    /**
     * pageno is one-based: the showpdf test expects it to arrive as pageIndex 1.
     */
    private fun showpdfParams(url: String) =
        """{"baseapp":"${server.baseUrl()}","fileurl":"$url","dataid":12,"channel":"c1","pageno":2,"filename":"规范"}"""

    @Test
    fun showPrivilegeOpensTheServiceOrThePrivilegePage() {
        val bridge = home()
        bridge.showPrivilege("true")
        val service = shadowOf(main).nextStartedActivity
        assertEquals(PrivilegeViewerActivity::class.java.name, service.component!!.className)
        // The started intent is replayed into a real activity, so the URL its WebView loaded can
        // be checked.
        val viewer = Robolectric.buildActivity(PrivilegeViewerActivity::class.java, service).setup().get()
        assertEquals("file:///android_asset/service.html", shadowOf(webViewOf(viewer.window.decorView)).lastLoadedUrl)
        // With "false" the same screen is started. Only its isxieyi extra, false, is checked.
        bridge.showPrivilege("false")
        assertEquals(false, shadowOf(main).nextStartedActivity.getSerializableExtra("isxieyi"))
    }

    @Test
    fun openwindowAndOpenChatroomOpenThePageInAFrame() {
        val bridge = home()
        bridge.openwindow("pages/v2/notice/index")
        val started = shadowOf(main).nextStartedActivity
        assertEquals(PopFrameActivity::class.java.name, started.component!!.className)
        val frame = Robolectric.buildActivity(PopFrameActivity::class.java, started).setup().get()
        // The route follows appwap/#/, and p carries the URL-encoded JSON {"isfirst":true}.
        assertEquals(server.baseUrl() + "appwap/#/pages/v2/notice/index?p=%7B%22isfirst%22%3Atrue%7D",
            shadowOf(webViewOf(frame.window.decorView)).lastLoadedUrl)
        bridge.openChatroom("pages/chat/index")
        // openChatroom hands the route on as the pageurl extra and does not build a URL itself.
        assertEquals("pages/chat/index", shadowOf(main).nextStartedActivity.getStringExtra("pageurl"))
    }

    @Test
    fun exitappAndAppquitCloseEveryScreenAndEndTheProcess() {
        home().exitapp()
        assertTrue(main.isFinishing)
        assertTrue(killed())
        // Cleared between the two calls, so the second kill check cannot pass on the first call's
        // kill.
        ShadowProcess.clearKilledProcesses()
        home().appquit()
        assertTrue(main.isFinishing)
        assertTrue(killed())
    }

    @Test
    fun restartappStartsTheProgramAgain() {
        home().restartapp()
        // Read from the application's shadow, because that is where this start is recorded, not on
        // main.
        val again = shadowOf(app).nextStartedActivity
        assertEquals(MainActivity::class.java.name, again.component!!.className)
        // CLEAR_TASK makes the relaunched activity replace the old task, which is then finished
        // and killed.
        assertTrue(again.flags and Intent.FLAG_ACTIVITY_CLEAR_TASK != 0)
        assertTrue(main.isFinishing)
        assertTrue(killed())
    }

    /** Calls the bridge on another thread, as the WebView does. */
    private fun <T> fromPage(call: () -> T): T {
        var result: T? = null
        // join() makes the call synchronous for the test. Anything the bridge posts to the main
        // looper stays queued until the test idles it.
        Thread { result = call() }.apply { start(); join() }
        // A call that returns null throws here, so only bridge methods that return a value can go
        // through this helper.
        return result!!
    }

    @Test
    fun showpdfOpensAFileFetchedBeforeFromTheCache() {
        val bridge = home()
        val file = pdf("cached.pdf")
        val key = server.baseUrl() + "files/cached.pdf"
        // The key is listed in the file index and mapped to the local PDF, so showpdf can find it
        // without a download.
        BoxUtil.writeCache(app, BoxUtil.readCache(app).apply { put("JIANZHUBOX_FILE_INDEX", JSON.toJSONString(listOf(key))) })
        BoxUtil.putCacheEntry(app, "JIANZHUBOX_FILES", JSONObject().fluentPut(key, file.absolutePath))
        val requests = server.requests.size
        // The fileurl has a query. The cache key is the URL without it, so ?sign=abc must be
        // dropped for the lookup to hit.
        assertEquals("", fromPage { bridge.showpdf(showpdfParams("$key?sign=abc")) })
        val info = main.pdfViewerFragment._pdfInfor
        assertEquals(file.absolutePath, info.filepath)
        assertEquals(key, info.filecachekey)
        // pageno 2 becomes the zero-based index 1.
        assertEquals(1, info.pageIndex)
        assertEquals(12, info.dataid)
        // Showing the viewer is left posted on the main looper. The test only checks that it is
        // queued.
        assertFalse(shadowOf(Looper.getMainLooper()).isIdle)
        // No request for the file after the baseline shows that the cached copy was used.
        assertTrue(server.requests.drop(requests).none { it.path.contains("cached.pdf") })
    }

    @Test
    fun showpdfWithoutItsDataAnswersParameterError() {
        val bridge = home()
        // The three inputs lack dataid, use a baseapp that is not http, and have a blank channel.
        // Each is refused with the parameter-error answer.
        assertEquals("参数错误", bridge.showpdf("""{"baseapp":"${server.baseUrl()}","fileurl":"a.pdf","channel":"c1"}"""))
        assertEquals("参数错误", bridge.showpdf("""{"baseapp":"ftp://x/","fileurl":"a.pdf","dataid":1,"channel":"c1"}"""))
        assertEquals("参数错误", bridge.showpdf("""{"baseapp":"${server.baseUrl()}","fileurl":"a.pdf","dataid":1,"channel":" "}"""))
        // After the queue is drained the viewer fragment is still not added, so none of the
        // refused calls opened it.
        shadowOf(Looper.getMainLooper()).idle()
        assertFalse(main.pdfViewerFragment.isAdded)
    }

    @Test
    fun theUserIsStoredReadAndLoggedOutWithANotice() {
        val bridge = home()
        // The server holds user 7 as signed in (appsts 1), so the logout notice can be seen when
        // it sets appsts to 0.
        server.users[7] = JSONObject().fluentPut("id", 7).fluentPut("appsts", 1)
        // Without an id, inituser refuses the user.
        assertEquals("参数错误", bridge.inituser("""{"name":"张三"}"""))
        assertEquals("", bridge.inituser("""{"id":7,"name":"张三","token":"t7"}"""))
        val user = JSON.parseObject(bridge.getuserinfo("""{"vercode":0.01,"fbs":"fansview"}"""))
        assertEquals(7, user.getIntValue("id"))
        // The page's vercode is stored as the string "0.01" under JIANZHUBOX_VERSION.
        assertEquals("0.01", BoxUtil.getCacheEntry(app, "JIANZHUBOX_VERSION").getString("vercode"))
        assertEquals(7, BoxUtil.getUserId(app))

        // logout clears the stored user id, finishes the activity and kills the process.
        assertEquals("", bridge.logout("""{"id":7}"""))
        assertEquals(0, BoxUtil.getUserId(app))
        assertTrue(main.isFinishing)
        assertTrue(killed())
        // The exit notice reaches the server only after logout has returned, so the test waits for
        // it.
        waitFor("the logout notice") { server.users[7]!!.getIntValue("appsts") == 0 }
        // The notice carries the token given to inituser in its tokenstr header.
        assertEquals("t7", server.requests.last { it.path.endsWith("/exit") }.headers["tokenstr"])
    }

    @Test
    fun deviceAndAppInformationAnswerThePage() {
        val bridge = home()
        // Only the prefix of the device id is fixed.
        assertTrue(JSON.parseObject(bridge.getdevice("")).getString("deviceid").startsWith("id"))
        assertEquals("华为市场", bridge.appfrom())
        // appversion answers the package's versionName.
        assertEquals(app.packageManager.getPackageInfo(app.packageName, 0).versionName, bridge.appversion())
        // The API path is the server's base URL plus bxapiopenv2/open/.
        assertEquals(server.baseUrl() + "bxapiopenv2/open/", bridge.getServerApiPath())
    }

    @Test
    fun clearallForgetsTheUserAndTheCachedFiles() {
        val bridge = home()
        val file = pdf("old.pdf")
        bridge.inituser("""{"id":8}""")
        // The file is listed in JIANZHUBOX_FILES, so clearall can find it and delete it from disk.
        BoxUtil.putCacheEntry(app, "JIANZHUBOX_FILES", JSONObject().fluentPut("k", file.absolutePath))
        assertEquals("", bridge.clearall("""{"id":8}"""))
        assertFalse(file.exists())
        assertEquals(0, BoxUtil.getUserId(app))
        // The file index ends up as an empty JSON array, not missing, and the program then exits
        // as logout does.
        assertEquals(JSONArray(), BoxUtil.getFileIndex(app))
        assertTrue(main.isFinishing)
        assertTrue(killed())
    }

    @Test
    fun permissionsAsksForWhatTakingAPhotoNeeds() {
        val bridge = home()
        bridge.permissions("""{"tp":"pz"}""")
        val asked = shadowOf(main).lastRequestedPermission
        // containsAll lets the request hold more permissions than these three.
        assertTrue(asked.requestedPermissions.toList().containsAll(listOf(Manifest.permission.CAMERA,
            Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.ACCESS_FINE_LOCATION)))
    }

    @Test
    fun sendfileFetchesEachImageFromThePageAndSharesThemTogether() {
        val bridge = home()
        // sendfile returns at once and asks the page to download each blob. The last request sent
        // is the one for blob:b.
        assertEquals("", bridge.sendfile("""{"files":["blob:a","blob:b"]}"""))
        assertEquals("javascript:downblob('blob:b')", lastJs())
        bridge.filedowned(png())
        // After one of the two images nothing has been shared. The share waits until every listed
        // file has arrived.
        assertEquals(null, shadowOf(main).nextStartedActivityForResult)
        bridge.filedowned(png())
        // resetStatus and the chooser appear only after the main looper is drained.
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals("javascript:resetStatus()", lastJs())
        val chooser = shadowOf(main).nextStartedActivityForResult
        // The chooser is started for a result under REQUEST_DELETE_TEMP, and its OK result deletes
        // the temporary images.
        assertEquals(main.REQUEST_DELETE_TEMP, chooser.requestCode)
        val send = chooser.intent.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!
        assertEquals(Intent.ACTION_SEND_MULTIPLE, send.action)
        assertEquals(2, send.getParcelableArrayListExtra(Intent.EXTRA_STREAM, Uri::class.java)!!.size)
        // The list is copied before the result arrives, so its files can still be checked
        // afterwards.
        val files = main.images2Share.toList()
        shadowOf(main).receiveResult(chooser.intent, Activity.RESULT_OK, null)
        assertTrue(files.none { it.exists() })
    }

    @Test
    fun downfileSharesOneImageAndRemoveFileDropsTheReceivedOnes() {
        val bridge = home()
        bridge.downfile(png())
        val chooser = shadowOf(main).nextStartedActivityForResult
        val send = chooser.intent.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!
        assertEquals("image/*", send.type)
        assertTrue(send.getParcelableExtra(Intent.EXTRA_STREAM, Uri::class.java).toString().startsWith("content://com.ixlano.www.provider/"))

        bridge.sendfile("""{"files":["blob:a","blob:b"]}""")
        bridge.filedowned(png())
        // Only one of the two expected images has arrived, so nothing is shared and images2Share
        // holds just that one.
        val received = main.images2Share.single()
        // removeFile ignores its argument here: it deletes the received file and empties the list.
        assertEquals("", bridge.removeFile(""))
        assertFalse(received.exists())
        assertTrue(main.images2Share.isEmpty())
    }

    @Test
    fun callpayOpensThePayScreenWithTheOrder() {
        val order = """{"paytype":"wx","goodsid":3,"price":"9.90"}"""
        home().callpay(order)
        val started = shadowOf(main).nextStartedActivity
        assertEquals(BoxPayActivity::class.java.name, started.component!!.className)
        // The order JSON reaches BoxPayActivity unchanged, as the params extra.
        assertEquals(order, started.getStringExtra("params"))
    }

    @Test
    fun callqqshareAndCallwxshareHandTheShareOn() {
        val bridge = home()
        // The share icon is loaded in the background, and the share calls need it.
        waitFor("the share icon") { BoxUtil.getShareIconBytes(main) != null }
        bridge.getuserinfo("""{"vercode":0.01}""")
        // With no QQ package installed, callqqshare answers with its not-found message instead of
        // sharing.
        assertEquals("没有找到手机QQ", bridge.callqqshare("""{"version":"1","baseapp":"x","target":"t"}"""))
        // Installing a package under this name makes the QQ client count as available.
        shadowOf(app.packageManager).installPackage(PackageInfo().apply { packageName = "com.tencent.mobileqq" })
        // User id 9 becomes the sender in the share link.
        bridge.inituser("""{"id":9}""")
        assertEquals("", bridge.callqqshare("""{"version":"1","baseapp":"x","target":"pages/doc","sharetitle":"标题","sharecontent":"内容"}"""))
        val shared = Tencent.getLastShareParams()!!
        assertEquals("标题", shared.getString("title"))
        // The baseapp "x" from the params is not used: the host is the app's base URL, from is qq,
        // and target is inserted as given.
        assertEquals(server.baseUrl() + "ixlano_bridge.html?sender=9&from=qq&target=pages/doc", shared.getString("targetUrl"))
        // The activity's uiListener exists to receive the share result.
        assertTrue(main.uiListener != null)

        assertEquals("", bridge.callwxshare("""{"version":"1","baseapp":"x","target":"t","istimeline":false,"sharetitle":"标题","sharecontent":"内容","dataid":"3"}"""))
        // Without WeChat the call still answers "" and only shows the toast.
        assertEquals("请先安装微信应用", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun startLoginOpensTheSignInScreen() {
        home().startLogin()
        assertEquals(LoginActivity::class.java.name, shadowOf(main).nextStartedActivity.component!!.className)
    }

    @Test
    fun wxAuthAsksWeChatAndItsAnswerReachesThePage() {
        val bridge = home()
        assertEquals("", bridge.wxAuth(""))
        // Without WeChat, wxAuth answers "" and shows the install-WeChat toast.
        assertEquals("请先安装微信应用", ShadowToast.getTextOfLatestToast())
        // WeChat's answer, as WXEntryActivity hands it on
        app.getSharedPreferences("WX_SP", Context.MODE_PRIVATE).edit().putString("code", "c0de").commit()
        // The authlogin broadcast makes the activity read the code from WX_SP and pass it to the
        // page's wechatauthed as JSON.
        app.sendBroadcast(Intent("authlogin"))
        // This result reaches the page only after the broadcast is handled, so the test waits for
        // it.
        waitFor("wechatauthed") { lastJs()?.startsWith("javascript:wechatauthed(") == true }
        assertTrue(lastJs()!!.contains("\"code\":\"c0de\""))
    }

    @Test
    fun advertResultsReachThePage() {
        home()
        main.showAdvert("pos1", 1, 5)
        // An OK result with reward=true calls rewarded() in the page.
        shadowOf(main).receiveResult(shadowOf(main).nextStartedActivityForResult.intent, Activity.RESULT_OK, Intent().putExtra("reward", true))
        assertEquals("javascript:rewarded()", lastJs())
        main.showAdvert("pos1", 1, 5)
        // An OK result without the reward extra counts as cancelled.
        shadowOf(main).receiveResult(shadowOf(main).nextStartedActivityForResult.intent, Activity.RESULT_OK, Intent())
        assertEquals("javascript:advert_canceled()", lastJs())
    }

    @Test
    fun viewerEventsReachThePageWithTheirData() {
        home()
        for ((type, method) in listOf(DocOperation.TYPE_OF_COLLECT to "collect_changed", DocOperation.TYPE_OF_SAVE_SEND_LOG to "save_sendlog",
                DocOperation.TYPE_OF_SAVEIMAGE to "save_pz", DocOperation.TYPE_OF_VIP_TIP to "show_viptip")) {
            // Each DocOperation type posted on the EventBus calls its own page function, with the
            // data passed as a single-quoted string.
            EventBus.getDefault().post(DocOperationHolder(DocOperation(type, "{\"id\":5}")))
            waitFor(method) { lastJs() == "javascript:$method('{\"id\":5}')" }
        }
    }

    @Test
    fun aPlainReturnReloadsThePageButAReturnFromSharingDoesNot() {
        home()
        // Returning to the activity reloads the page once and calls reloaduser('').
        controller.pause().stop().restart().start().resume()
        assertEquals(1, web().reloadInvocations)
        assertEquals("javascript:reloaduser('')", lastJs())
        // Sharing a file marks the next return as a return from sharing.
        main.shareFile(pdf("s.pdf"), "application/pdf")
        controller.pause().stop().restart().start().resume()
        // That return skips the reload, so the count stays at 1.
        assertEquals(1, web().reloadInvocations)
        controller.pause().stop().restart().start().resume()
        // The skip is used up after one return: the next return reloads again.
        assertEquals(2, web().reloadInvocations)
    }

    @Test
    fun backAsksThePageThenStepsBackOrExitsOnASecondPress() {
        home()
        val back = { main.onKeyDown(KeyEvent.KEYCODE_BACK, KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)) }
        // Back is always consumed, and the page is first asked through backtopage() whether it
        // handled it.
        assertTrue(back())
        assertEquals("javascript:backtopage()", lastJs())
        // An answer of "true" means the page handled back, so nothing else happens.
        web().lastEvaluatedJavascriptCallback.onReceiveValue("true")
        web().setCanGoBack(true)
        // An answer of "false" with history makes the WebView step back.
        web().lastEvaluatedJavascriptCallback.onReceiveValue("false")
        assertEquals(1, web().goBackInvocations)
        web().setCanGoBack(false)
        // An answer of "false" with no history arms the exit: it shows the press-again toast and
        // waits for a second press.
        web().lastEvaluatedJavascriptCallback.onReceiveValue("false")
        assertEquals("再次操作将退出APP", ShadowToast.getTextOfLatestToast())
        // Once the 3 seconds pass and the queue is drained, the exit is no longer armed, so the
        // next press counts as a first press again.
        ShadowSystemClock.advanceBy(Duration.ofSeconds(3))
        shadowOf(Looper.getMainLooper()).idle()
        back()
        // "null" is handled like "false" with no history, so this press only arms the exit again.
        web().lastEvaluatedJavascriptCallback.onReceiveValue("null")
        assertFalse(killed())
        back()
        // A second press while the exit is armed finishes the activity and kills the process.
        web().lastEvaluatedJavascriptCallback.onReceiveValue("null")
        assertTrue(main.isFinishing)
        assertTrue(killed())
    }

    private fun chooseFiles(vararg types: String): Array<Array<Uri>?> {
        // The slot starts with a non-null array, so a later null in it shows the callback was
        // called with null rather than never called.
        val answer = arrayOfNulls<Array<Uri>?>(1).also { it[0] = arrayOf(Uri.EMPTY) }
        val params = object : WebChromeClient.FileChooserParams() {
            override fun getMode() = MODE_OPEN
            override fun getAcceptTypes(): Array<String> = arrayOf(*types)
            override fun isCaptureEnabled() = false
            override fun getTitle(): CharSequence? = null
            override fun getFilenameHint(): String? = null
            // Only the accept types matter to these tests; the other members just give fixed
            // answers.
            override fun createIntent() = Intent()
        }
        web().webChromeClient.onShowFileChooser(main.homeFragment.agentWeb.webCreator.webView, ValueCallback { answer[0] = it }, params)
        return answer
    }

    @Test
    fun anImageInputOpensTheCameraScreenAndGetsThePhoto() {
        home()
        // With these permissions granted, the chooser goes straight to the camera screen without
        // asking.
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE,
            Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION)
        val answer = chooseFiles("image/*")
        val started = shadowOf(main).nextStartedActivityForResult
        assertEquals(CameraActivity::class.java.name, started.intent.component!!.className)
        // The camera screen is started under REQUEST_FILE_CHOOSER, and its result answers the
        // page's file input.
        assertEquals(main.REQUEST_FILE_CHOOSER, started.requestCode)

        val camera = Robolectric.buildActivity(CameraActivity::class.java, started.intent).setup().get()
        camera.findViewById<View>(R.id.camera).performClick()
        val capture = shadowOf(camera).nextStartedActivityForResult
        // An OK capture result finishes the camera screen and returns the photo's path in the
        // image extra.
        shadowOf(camera).receiveResult(capture.intent, Activity.RESULT_OK, null)
        assertTrue(camera.isFinishing)
        assertEquals(Activity.RESULT_OK, shadowOf(camera).resultCode)
        val photo = File(shadowOf(camera).resultIntent.getStringExtra("image")!!)
        assertTrue(photo.isFile)
        // The photo file is the one named in the capture intent's EXTRA_OUTPUT.
        assertEquals(capture.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT, Uri::class.java)!!.lastPathSegment, photo.name)

        shadowOf(main).receiveResult(started.intent, Activity.RESULT_OK, shadowOf(camera).resultIntent)
        assertEquals(Uri.fromFile(photo), answer[0]!!.single())
        // The page gets a file Uri for the photo, and filePathCallback is cleared so the next
        // chooser starts fresh.
        assertNull(main.filePathCallback)
    }

    @Test
    fun otherInputsOpenTheDocumentPicker() {
        home()
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE)
        val answer = chooseFiles("application/pdf")
        val started = shadowOf(main).nextStartedActivityForResult
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, started.intent.action)
        // Inputs that are not images use the system document picker under REQUEST_CLIP_CHOOSER.
        assertEquals(main.REQUEST_CLIP_CHOOSER, started.requestCode)
        val picked = pdf("picked.pdf")
        shadowOf(main).receiveResult(started.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(picked)))
        // A picked file Uri is handed to the page as a content Uri under the provider's
        // external_cache path.
        assertEquals("content://com.ixlano.www.provider/external_cache/picked.pdf", answer[0]!!.single().toString())
    }

    @Test
    fun aRefusedPermissionStillAnswersTheInput() {
        home()
        // No permission was granted, so the image input only shows the camera-permission toast.
        val image = chooseFiles("image/*")
        assertEquals("请设置相机权限后再使用", ShadowToast.getTextOfLatestToast())
        assertNull(image[0])
        // The input is answered with null and the callback is cleared, so the page is not left
        // waiting.
        assertNull(main.filePathCallback)
        val doc = chooseFiles("application/pdf")
        assertNull(doc[0])
        // The document input also answers null, and asks only for read access to storage.
        assertEquals(Manifest.permission.READ_EXTERNAL_STORAGE, shadowOf(main).lastRequestedPermission.requestedPermissions.single())
    }

    @Test
    fun refusedLocationAndStorageShowTheirExplanations() {
        home()
        val denied = intArrayOf(android.content.pm.PackageManager.PERMISSION_DENIED, android.content.pm.PackageManager.PERMISSION_DENIED)
        main.onRequestPermissionsResult(main.REQUEST_LOCATION_PERMISSION, arrayOf(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION), denied)
        // A refused location request shows the first privacy explanation and then asks for storage
        // under REQUEST_WRITE_STORAGE.
        assertEquals(app.getString(R.string.privacy_tips_00), shadowOf(ShadowAlertDialog.getLatestAlertDialog() as AlertDialog).message)
        assertEquals(main.REQUEST_WRITE_STORAGE, shadowOf(main).lastRequestedPermission.requestCode)
        main.onRequestPermissionsResult(main.REQUEST_WRITE_STORAGE, arrayOf(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION), denied)
        assertEquals(app.getString(R.string.privacy_tips_01), shadowOf(ShadowAlertDialog.getLatestAlertDialog() as AlertDialog).message)
        // Once storage is refused as well, the second explanation is showing and the location
        // dialog is closed.
        assertFalse(main.locationDialog!!.isShowing)
    }
}
