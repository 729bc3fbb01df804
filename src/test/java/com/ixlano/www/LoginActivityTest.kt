/*
 * Robolectric tests of LoginActivity covering WeChat sign-in, clearing a locally stored user whose
 * server record has appsts 0, the two agreement links, and both ways of ending the program. The
 * sign-in test installs a WeChat package before building the screen so the OK click sends an auth
 * request to it. weChatSignsIn then replays WeChat's reply through the SDK channel. The app's
 * BoxUtil storage and the TestServer users map are where each test seeds data and checks the
 * outcome.
 */
package com.ixlano.www

import android.content.Intent
import android.content.pm.PackageInfo
import android.content.pm.Signature
import android.os.Bundle
import android.os.Looper
import android.os.Process
import android.view.View
import android.widget.CheckBox
import cn.jiguang.api.utils.JCollectionAuth
import cn.jpush.android.api.JPushInterface
import com.alibaba.fastjson.JSONObject
import com.ixlano.www.activity.PrivilegeViewerActivity
import com.ixlano.www.utils.BoxUtil
import com.tencent.mm.opensdk.channel.MMessageActV2
import com.tencent.mm.opensdk.modelmsg.SendAuth
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowProcess
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class LoginActivityTest {
    /**
     * Test server the app talks to; its users map is both seeded and inspected by the tests below.
     */
    private val server = TestServer.server
    private val app = RuntimeEnvironment.getApplication()

    /** WeChat is installed, signed as the SDK expects. */
    private fun installWeChat() {
        // Reads the SDK's private WX_APP_SIGNATURE by reflection, so the fake package carries
        // exactly the signature value held inside the SDK.
        val sig = Class.forName("com.tencent.mm.opensdk.openapi.WXApiImplComm").getDeclaredField("WX_APP_SIGNATURE").apply { isAccessible = true }.get(null) as String
        shadowOf(app.packageManager).installPackage(PackageInfo().apply { packageName = "com.tencent.mm"; signatures = arrayOf(Signature(sig)) })
    }

    /** WeChat answers the sign-in request: its message reaches the app's WXEntryActivity through the SDK's own channel. */
    private fun weChatSignsIn(code: String) {
        // errCode 0 marks a successful sign-in, and the code is the value the test later finds
        // stored on the server's user record.
        val resp = SendAuth.Resp().apply { this.code = code; errCode = 0; state = "wx_login_ixlano" }
        // The SDK starts an activity with this message; under Robolectric that start is only
        // recorded, so the next line takes it from the shadow application.
        MMessageActV2.send(app, MMessageActV2.Args().apply {
            targetPkgName = app.packageName; targetClassName = "com.ixlano.www.wxapi.WXEntryActivity"
            token = "com.tencent.mm.openapi.token"; bundle = Bundle().also { resp.toBundle(it) }
        })
        val message = shadowOf(app).nextStartedActivity.putExtra("wx_token_key", "com.tencent.mm.openapi.token")
        startNamed(message)
    }

    @Test
    fun signInWithWeChatSavesTheUserAndRegistersPush() {
        // Must come before the click, or the auth request checked below would not be addressed to
        // the com.tencent.mm package.
        installWeChat()
        val login = Robolectric.buildActivity(LoginActivity::class.java).setup().get()
        val ok = login.findViewById<View>(R.id.button_ok)
        // OK stays disabled until the ckb_fwxy checkbox is ticked, then enables at once.
        assertFalse(ok.isEnabled)
        login.findViewById<CheckBox>(R.id.ckb_fwxy).isChecked = true
        assertTrue(ok.isEnabled)
        ok.performClick()
        val request = shadowOf(app).nextStartedActivity
        assertEquals("com.tencent.mm", request.component!!.packageName)
        assertEquals("snsapi_userinfo", request.getStringExtra("_wxapi_sendauth_req_scope"))

        weChatSignsIn("code-login-1")
        // Sign-in completes asynchronously, so the test polls until the login screen is finishing.
        waitFor("the login") { login.isFinishing }
        // first throws if the server created no user for this code, which fails the test there.
        val user = server.users.values.first { it.getString("code") == "code-login-1" }
        assertEquals(user.getIntValue("id"), BoxUtil.getUserid(app))
        assertTrue(JPushInterface.isInitialized() && JCollectionAuth.isAuthorized() && !JPushInterface.isSmartPushEnabled())
        val regId = JPushInterface.getRegistrationID(app)
        // The registration id reaches the server later than the login, so it is polled for rather
        // than asserted at once.
        waitFor("the registration id") { user.getString("regid") == regId }
        assertEquals(regId, BoxUtil.getPusherInfo(app))
    }

    @Test
    fun aUserTheServerClosedIsClearedAtStart() {
        // User 77 exists on the server with appsts 0 and is also saved locally with a pusher id;
        // after setup the status check must reset the user id to 0 and drop the pusher info.
        server.users[77] = JSONObject().fluentPut("id", 77).fluentPut("appsts", 0)
        BoxUtil.saveUserInfo(app, JSONObject().fluentPut("id", 77))
        BoxUtil.savePusherInfo(app, "old-reg")
        Robolectric.buildActivity(LoginActivity::class.java).setup()
        waitFor("the status check") { BoxUtil.getUserid(app) == 0 }
        assertEquals(null, BoxUtil.getPusherInfo(app))
    }

    @Test
    fun theLinksOpenTheAgreementsAndBackTwiceEndsTheProgram() {
        val login = Robolectric.buildActivity(LoginActivity::class.java).setup().get()
        login.findViewById<View>(R.id.txt_title_fwxy).performClick()
        // The service link passes isxieyi true; the privacy link below passes false, checked
        // against default true so a missing extra would fail.
        assertEquals(true, shadowOf(login).nextStartedActivity.getBooleanExtra("isxieyi", false))
        login.findViewById<View>(R.id.txt_title_yszc).performClick()
        val privilege = shadowOf(login).nextStartedActivity
        assertEquals(PrivilegeViewerActivity::class.java.name, privilege.component!!.className)
        assertEquals(false, privilege.getBooleanExtra("isxieyi", true))

        // First back press only shows the warning toast and keeps the screen; the second finishes
        // it and kills the process, which ShadowProcess records.
        login.onBackPressed()
        assertEquals("再次操作将退出APP", ShadowToast.getTextOfLatestToast())
        assertFalse(login.isFinishing)
        login.onBackPressed()
        assertTrue(login.isFinishing && ShadowProcess.wasKilled(Process.myPid()))
    }

    @Test
    fun exitEndsTheProgram() {
        val login = Robolectric.buildActivity(LoginActivity::class.java).setup().get()
        login.findViewById<View>(R.id.txt_button_exit).performClick()
        assertTrue(login.isFinishing && ShadowProcess.wasKilled(Process.myPid()))
    }
}
