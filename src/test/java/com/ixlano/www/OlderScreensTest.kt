/*
 * Robolectric tests of several secondary screens: the agreement/privacy viewer, the two web
 * feedback pages, the camera/gallery screen, and the push receiver and service. WebView helpers
 * find a screen's WebView by walking its view tree and read the last URL the shadow recorded.
 * pageParam checks that the document data arrives as a single encoded p parameter. Gallery is a
 * content provider registered under the media authority that answers any query with one file path.
 * jpeg builds images whose width tells which source the camera screen is showing.
 */
package com.ixlano.www

import android.Manifest
import android.app.Activity
import android.content.ContentProvider
import android.content.ContentValues
import android.content.Intent
import android.database.MatrixCursor
import android.graphics.drawable.BitmapDrawable
import android.net.Uri
import android.provider.MediaStore
import android.view.View
import android.webkit.WebView
import android.widget.ImageView
import app.doc.model.PdfInfo
import cn.jpush.android.service.JPushMessageReceiver
import com.ixlano.www.activity.CameraActivity
import com.ixlano.www.activity.FeedbackActivity
import com.ixlano.www.activity.PopFrameActivity
import com.ixlano.www.activity.PrivilegeViewerActivity
import com.ixlano.www.receiver.JPushReceiver
import com.ixlano.www.service.JPushService
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog
import org.robolectric.shadows.ShadowToast
import java.io.File
import java.net.URLEncoder

@RunWith(RobolectricTestRunner::class)
class OlderScreensTest {
    private val server = TestServer.server
    private val app = RuntimeEnvironment.getApplication()

    /**
     * Robolectric records loads instead of fetching pages, so this is the URL the screen asked
     * for, not a rendered page.
     */
    private fun lastUrl(web: WebView) = shadowOf(web).lastLoadedUrl

    private fun webViewOf(activity: Activity): WebView {
        // Depth-first search in child order; the first WebView found wins, and the !! below throws
        // if the screen has none.
        fun find(v: View): WebView? = v as? WebView ?: (v as? android.view.ViewGroup)?.let { g -> (0 until g.childCount).firstNotNullOfOrNull { find(g.getChildAt(it)) } }
        return find(activity.window.decorView)!!
    }

    @Test
    fun privilegeViewerShowsTheChosenPageAndUpCloses() {
        val service = Robolectric.buildActivity(PrivilegeViewerActivity::class.java,
            Intent(app, PrivilegeViewerActivity::class.java).putExtra("isxieyi", true)).setup().get()
        // isxieyi true gives the action_config title; false gives action_privilege and loads the
        // bundled privilege.html asset.
        assertEquals(app.getString(R.string.action_config), service.title)
        val privilege = Robolectric.buildActivity(PrivilegeViewerActivity::class.java,
            Intent(app, PrivilegeViewerActivity::class.java).putExtra("isxieyi", false)).setup().get()
        assertEquals(app.getString(R.string.action_privilege), privilege.title)
        val web = webViewOf(privilege)
        assertEquals("file:///android_asset/privilege.html", lastUrl(web))
        // The home (up) menu item finishes the viewer.
        shadowOf(privilege).clickMenuItem(android.R.id.home)
        assertTrue(privilege.isFinishing)
    }

    /**
     * The file name holds a space, '&', '#' and non-ASCII text, so it only survives if the URL
     * parameter is encoded; unencoded, '&' or '#' would cut the parameter short.
     */
    private fun pdf() = PdfInfo().apply { dataid = 12; filename = "规范 A&B #2.pdf"; userid = 1001 }

    /** The page's parameter p as the page reads it: one parameter, decoded. */
    private fun pageParam(url: String) = url.substringAfter("?p=").also { assertFalse(it.contains('&') || it.contains('#')) }.let(Uri::decode)

    @Test
    fun feedbackPagesCarryTheDocumentAndCloseFromThePage() {
        val feedback = Robolectric.buildActivity(FeedbackActivity::class.java,
            Intent(app, FeedbackActivity::class.java).putExtra("params", pdf())).setup().get()
        // The feedback screen's WebView comes from its AgentWeb instance, not from a search of the
        // view tree.
        val fweb = feedback.mAgentWeb.webCreator.webView
        assertTrue(lastUrl(fweb).startsWith(server.baseUrl() + "appwap/#/pages/feedback/index?p="))
        // Compared as a string, so key order (dataid, title, userid) and formatting must match as
        // well as the values.
        assertEquals(org.json.JSONObject().put("dataid", 12).put("title", "规范 A&B #2.pdf").put("userid", 1001).toString(), pageParam(lastUrl(fweb)))
        (shadowOf(fweb).getJavascriptInterface("android") as FeedbackActivity.AndroidInterfaceForFeedbackJS).closefeedback()
        assertTrue(feedback.isFinishing)

        // the viewer's feedback button hands PopFrameActivity a PdfInfo
        val pop = Robolectric.buildActivity(PopFrameActivity::class.java, Intent(app, PopFrameActivity::class.java)
            .putExtra("params", pdf()).putExtra("pageurl", "pages/v2/feedback/index")).setup().get()
        val pweb = webViewOf(pop)
        assertTrue(lastUrl(pweb).startsWith(server.baseUrl() + "appwap/#/pages/v2/feedback/index?p="))
        // This page's parameter is parsed rather than compared as text, so key order does not
        // matter; it also carries isfirst true.
        val p = org.json.JSONObject(pageParam(lastUrl(pweb)))
        assertTrue(p.getInt("dataid") == 12 && p.getString("title") == "规范 A&B #2.pdf" && p.getBoolean("isfirst"))
        (shadowOf(pweb).getJavascriptInterface("android") as PopFrameActivity.FeedbackBridge).closefeedback()
        assertTrue(pop.isFinishing)
    }

    /** The media store as a gallery app answers it: the picked image's file under _data. */
    class Gallery : ContentProvider() {
        override fun onCreate() = true
        override fun query(uri: Uri, p: Array<String>?, s: String?, a: Array<String>?, o: String?) =
            MatrixCursor(arrayOf(MediaStore.MediaColumns.DATA)).apply { addRow(arrayOf(picked.absolutePath)) }
        override fun getType(uri: Uri) = "image/jpeg"
        /**
         * Insert, delete and update change nothing and report no rows.
         */
        override fun insert(uri: Uri, values: ContentValues?): Uri? = null
        override fun delete(uri: Uri, s: String?, a: Array<String>?) = 0
        override fun update(uri: Uri, v: ContentValues?, s: String?, a: Array<String>?) = 0
        /**
         * picked must be set before the screen queries the provider, or reading the lateinit
         * throws.
         */
        companion object { lateinit var picked: File }
    }

    /**
     * A blank RGB image of the given width and 20 pixels high, JPEG-encoded with the JVM's
     * ImageIO; the width is the marker, 30 for the gallery file and 50 for the photo.
     */
    private fun jpeg(width: Int) = java.io.ByteArrayOutputStream().also {
        javax.imageio.ImageIO.write(java.awt.image.BufferedImage(width, 20, java.awt.image.BufferedImage.TYPE_INT_RGB), "jpg", it) }.toByteArray()

    /**
     * Fails with a cast error if the ImageView holds anything but a BitmapDrawable.
     */
    private fun shownWidth(camera: Activity) = (camera.findViewById<ImageView>(R.id.imageView).drawable as BitmapDrawable).bitmap.width

    @Test
    fun cameraScreenShowsAGalleryImageAndAPhotoTakenIntoTheCache() {
        val camera = Robolectric.buildActivity(CameraActivity::class.java).setup().get()
        Gallery.picked = File(app.filesDir, "picked.jpg").apply { writeBytes(jpeg(30)) }
        Robolectric.setupContentProvider(Gallery::class.java, "media")
        camera.findViewById<View>(R.id.gallery).performClick()
        val pick = shadowOf(camera).nextStartedActivityForResult
        assertEquals(Intent.ACTION_GET_CONTENT, pick.intent.action)
        // Feeds back the picker's result as if a gallery app had chosen image 7; the screen reads
        // the path from the provider and shows the 30-pixel image.
        shadowOf(camera).receiveResult(pick.intent, Activity.RESULT_OK, Intent().setData(Uri.parse("content://media/external/images/media/7")))
        assertEquals(30, shownWidth(camera))

        // Both permissions are granted before the click so the screen goes straight to the capture
        // intent.
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE)
        camera.findViewById<View>(R.id.camera).performClick()
        val capture = shadowOf(camera).nextStartedActivityForResult
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, capture.intent.action)
        val output = capture.intent.getParcelableExtra<Uri>(MediaStore.EXTRA_OUTPUT)!!
        // The photo target is handed out as a content Uri, not a file path.
        assertEquals("content", output.scheme)
        // the camera app writes the photo behind the Uri: the file the app made in the cache
        File(app.externalCacheDir, "image_caches/" + output.lastPathSegment).writeBytes(jpeg(50))
        // Null result data: the screen must load the photo from its own output file, giving width
        // 50.
        shadowOf(camera).receiveResult(capture.intent, Activity.RESULT_OK, null)
        assertEquals(50, shownWidth(camera))
    }

    @Test
    fun pushReceiverAndServiceAreFoundAndHandleWhatTheSdkDelivers() {
        val pm = app.packageManager
        // single() fails on zero or several matches, so exactly one receiver must be declared for
        // this action and category.
        val receiverName = pm.queryBroadcastReceivers(Intent("cn.jpush.android.intent.RECEIVE_MESSAGE").addCategory(app.packageName), 0)
            .single().activityInfo.name
        assertEquals(JPushReceiver::class.java.name, receiverName)
        assertEquals(JPushService::class.java.name,
            pm.queryIntentServices(Intent("cn.jiguang.user.service.action").setPackage(app.packageName), 0).single().serviceInfo.name)

        // Instantiated by reflection from the resolved name, so the object tested is the class the
        // manifest points to.
        val receiver = Class.forName(receiverName).getDeclaredConstructor().newInstance() as JPushMessageReceiver
        receiver.deliverRegistration(app)
        // The registration must be rebroadcast with action com.jiguang.demo.message and the SDK's
        // registration id in the rid extra.
        val rid = shadowOf(app).broadcastIntents.last { it.action == "com.jiguang.demo.message" }.getStringExtra("rid")
        assertEquals(cn.jpush.android.api.JPushInterface.getRegistrationID(app), rid)
        val message = receiver.deliverCustomMessage(app, "t", "hello", null)
        val opened = receiver.deliverNotificationOpened(app, "通知", "内容", "{}")
        // The receiver logs under the PushMessageReceiver tag, and each delivered message and
        // opened notification must appear in the log with its prefix.
        val logs = ShadowLog.getLogsForTag("PushMessageReceiver").map { it.msg }
        assertTrue(logs.contains("[onMessage] $message") && logs.contains("[onNotifyMessageOpened] $opened"))
    }
}
