/*
 * Runs the login screen, which keeps WeChat authorization locked until the agreement checkbox is
 * ticked. After authorization, it exchanges the stored auth code for user info and sets up push
 * delivery. A WxAuthReceiver is registered in onResume, and the button starts WeChat auth. The
 * WX_AUTH_LOGIN broadcast then triggers loginAfterAuth, which calls initializeJpush, which on
 * success calls finishLogin and upRegId. All network calls run on the shared cached pool.
 * Separately, onStart checks the saved user's status and clears local data when the server reports
 * appsts 0.
 */
package com.ixlano.www

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.graphics.Paint
import android.os.Build
import android.os.Bundle
import android.text.SpannableStringBuilder
import android.text.method.LinkMovementMethod
import android.util.Log
import android.view.View
import android.widget.Button
import android.widget.CheckBox
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity

import cn.jiguang.api.utils.JCollectionAuth
import cn.jpush.android.api.JPushInterface

import com.alibaba.fastjson.JSONObject
import com.ixlano.www.activity.PrivilegeViewerActivity
import com.ixlano.www.app.IxlaNoApp
import com.ixlano.www.app.RestartUtil
import com.ixlano.www.modal.PrefParams
import com.ixlano.www.utils.BoxUtil
import com.ixlano.www.utils.OkHttpRequestUtils
import com.ixlano.www.utils.ToastUtil
import com.ixlano.www.utils.WxManagerUtils

import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

class LoginActivity : AppCompatActivity() {
    /**
     * Runs every blocking step off the main thread: the status check, the login post and the
     * registration-id upload; the cached pool creates threads only as tasks need them.
     */
    val threadPool: ExecutorService = Executors.newCachedThreadPool();
    /**
     * Used as the key both in the saved user-info JSON and in the regpush request body, so the two
     * stay consistent.
     */
    val COLUMN_NAME_OF_DEVICEID = "regid"
    /* 注册广播，接收微信回调，检查是否登录成功 */
    private var authReceiver: WxAuthReceiver? = null

    companion object {
        const val TAG = "LoginActivity"
    }

    /**
     * Set by the first back press so that the second one exits; only onCreate resets it.
     */
    private var appExit = false
    override fun onCreate(savedInstanceState: Bundle?) {
        appExit = false

        // API 30 and above use setDecorFitsSystemWindows, while older versions use the fullscreen
        // layout flag; either way content draws under the status bar.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            //  状态栏透明
            window.setDecorFitsSystemWindows(false)
        } else {
            window.decorView.systemUiVisibility = View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
        }
        // A color value of 0 is fully transparent, so the layout shows through the status bar.
        window.statusBarColor = 0;

        setContentView(R.layout.activity_login)
        val tv_user_permision = findViewById<TextView>(R.id.user_permision)
        var builder = SpannableStringBuilder()
        // The builder holds this plain text only, with no spans; LinkMovementMethod makes any
        // clickable spans in the text respond to taps.
        builder.append("欢迎和感谢您使用示例应用，我们非常重视用户权益和隐私保护，依据最新法律法规，为维护双方合法权益，请您在使用我们的产品前，仔细认真阅读、理解并同意：")
        tv_user_permision.movementMethod = LinkMovementMethod.getInstance();
        tv_user_permision.text = builder
        super.onCreate(savedInstanceState)
        var txt_title_fwxy = findViewById<TextView>(R.id.txt_title_fwxy)
        txt_title_fwxy.paint.flags = Paint.UNDERLINE_TEXT_FLAG
        // Passes true for this link and false for the other; PrivilegeViewerActivity receives the
        // choice through the "isxieyi" extra.
        txt_title_fwxy.setOnClickListener {
            showPrivilege(true)
        }
        var txt_title_yszc = findViewById<TextView>(R.id.txt_title_yszc)
        txt_title_yszc.paint.flags = Paint.UNDERLINE_TEXT_FLAG
        txt_title_yszc.setOnClickListener {
            showPrivilege(false)
        }
        var btn_ok = findViewById<Button>(R.id.button_ok)
        // Stays disabled until the checkbox is ticked; the checkbox listener below toggles both
        // its enabled state and its styling.
        btn_ok.isEnabled = false
        btn_ok.setOnClickListener {
            // A failure to start authorization is only printed, so the user sees nothing happen.
            try {
                startWechatAuth()
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
        var btn_exit = findViewById<TextView>(R.id.txt_button_exit)
        btn_exit.setOnClickListener {
            RestartUtil.exit(applicationContext)
        }
        var ckb_xy = findViewById<CheckBox>(R.id.ckb_fwxy)
        ckb_xy.setOnCheckedChangeListener { _, isChecked ->
            btn_ok.isEnabled = isChecked
            if (btn_ok.isEnabled) {
                btn_ok.background = resources.getDrawable(R.drawable.botton_border_enabled, null)
                btn_ok.setTextColor(resources.getColor(R.color.white, null))
            } else {
                btn_ok.background = resources.getDrawable(R.drawable.botton_border_unabled, null)
                btn_ok.setTextColor(resources.getColor(R.color.colorPageno, null))
            }
        }
        (applicationContext as IxlaNoApp).activities.add(this)
    }

    fun startWechatAuth() {
        // Returns nothing useful; the outcome arrives later as a WX_AUTH_LOGIN broadcast handled
        // by WxAuthReceiver.
        WxManagerUtils.weChatAuth(applicationContext)
    }

    fun showPrivilege(isxieyi: Boolean) {
        val intent = Intent(this, PrivilegeViewerActivity::class.java)
        intent.putExtra("isxieyi", isxieyi)
        startActivity(intent)
    }

    override fun onStart() {

        // Runs on every onStart, but only when a user id above 0 is saved. Any failure to parse
        // the response is swallowed, which leaves the stored data unchanged.
        threadPool.execute(Runnable {
            val uid = BoxUtil.getUserid(applicationContext)
            if (uid > 0) {
                val repStr =
                    OkHttpRequestUtils.doGet(app.jsbridge.BoxUtil.serverUrl("https://www.service-host.example/bxapiopenv2/open//status/${uid}"))
                try {
                    val sts = JSONObject.parseObject(repStr).getInteger("appsts")
                    // getInteger returns null when the key is missing, so a response without
                    // appsts clears nothing.
                    if (sts != null && sts == 0) {
                        BoxUtil.resetUserInfo(applicationContext);
                        BoxUtil.savePusherInfo(applicationContext, null);
                    }
                } catch (ex: Exception) {
                }
            }
        })
        super.onStart()


    }

    override fun onBackPressed() {
        // For example, the first press shows a toast and sets appExit; the second press calls
        // RestartUtil.exit.
        if (!appExit) {
            ToastUtil.show("再次操作将退出APP")
            appExit = true
        } else {
            RestartUtil.exit(applicationContext)
        }
    }


    override fun onResume() {
        super.onResume()
        // The guard stops onResume from registering a second receiver. The receiver stays
        // registered through pauses until it handles a broadcast or onDestroy runs.
        if (authReceiver == null) {
            authReceiver = WxAuthReceiver()
            val intentFilter = IntentFilter()
            intentFilter.addAction(PrefParams.WX_AUTH_LOGIN)
            registerReceiver(authReceiver, intentFilter)
        }
    }

    private fun unregisterAuthReceiver() {
        if (authReceiver != null) {
            unregisterReceiver(authReceiver)
            authReceiver = null
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        // The receiver may already have unregistered itself after a broadcast; the null check
        // avoids a second unregisterReceiver call, which would throw.
        if (authReceiver != null) {
            unregisterReceiver(authReceiver)
            authReceiver = null
        }
        (applicationContext as IxlaNoApp).activities.remove(this)
    }


    inner class WxAuthReceiver : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            if (PrefParams.WX_AUTH_LOGIN == intent.action) {
                //  向服务端请求用户账号信息
                loginAfterAuth()
                // Drops the receiver after the first matching broadcast, so a later onResume
                // registers a fresh one.
                unregisterAuthReceiver()
            }
        }
    }

    fun finishLogin() {
        this.finish()
    }

    /**
     * 请求用户注册信息
     */
    fun loginAfterAuth() {
        threadPool.execute(Runnable {
            // The request body is this map's toString text, such as "{regtype=0, code=...}".
            val userMap = HashMap<String, Any>()
            userMap.put("regtype", 0)
            userMap.put("deviceid", BoxUtil.getDeviceId(applicationContext, this))
            userMap.put("appfrom", BoxUtil.getPackageSign())
            val preferences = getSharedPreferences(PrefParams.spName, Context.MODE_PRIVATE)
            // Defaults to an empty string when no code has been saved.
            val code = preferences.getString(PrefParams.CODE, "")
            userMap.put("code", code)
            val data =
                OkHttpRequestUtils.doPost(app.jsbridge.BoxUtil.serverUrl("https://www.service-host.example/bxapiopenv2/open/info"), userMap.toString())
            try {
                val respJson = JSONObject.parseObject(data)
                // The status is compared as a string. Any other value, or an exception from null
                // or non-JSON data, leads to initializeJpush(false).
                if ("200" == respJson.getString("status")) {
                    val userinfo = respJson.getJSONObject("data")
                    BoxUtil.saveUserInfo(applicationContext, userinfo)
                    BoxUtil.savePrivilagePermission(applicationContext, true)
                    // Called on the worker thread, so everything initializeJpush does runs there
                    // too.
                    initializeJpush(true)
                } else {
                    initializeJpush(false)
                }
            } catch (ex: Exception) {
                ToastUtil.show("用户登录失败")
                ex.printStackTrace()
                initializeJpush(false)
            }
        })
    }

    fun initializeJpush(loggedIn: Boolean) {
        Log.d(
            TAG, "initializeJpush0: " + loggedIn + " " + BoxUtil.getPrivilagePermission(applicationContext) +
                    " " + BoxUtil.getUserid(applicationContext)
        )

        // Collection consent follows the login result: granted on success and withheld otherwise.
        JCollectionAuth.setAuth(applicationContext, loggedIn)

        // Push initializes only when login succeeded, the privilege flag is saved as true and no
        // push id is stored yet.
        if (loggedIn && BoxUtil.getPrivilagePermission(applicationContext)) {
            val pushId = BoxUtil.getPusherInfo(applicationContext);
            if (pushId == null || pushId.isBlank()) {
                JPushInterface.init(this)
                JPushInterface.setSmartPushEnable(applicationContext, false)
            }
        }

        // Success closes this screen and uploads the registration id; failure clears any stored
        // push id.
        if (loggedIn && BoxUtil.getPrivilagePermission(applicationContext)) {
            finishLogin()
            upRegId()
        } else {
            BoxUtil.savePusherInfo(applicationContext, null)
        }


    }


    @Synchronized
    fun upRegId() {
        threadPool.execute(Runnable {
            var regId: String = JPushInterface.getRegistrationID(applicationContext)
            // 等待推送注册ID可用
            while (regId.isEmpty()) {
                regId = JPushInterface.getRegistrationID(applicationContext)
            }
            BoxUtil.savePusherInfo(applicationContext, regId)

            // The id is saved in three places: the pusher info, the user info under regid, and the
            // server via regpush together with the user id.
            val userinfo: JSONObject = BoxUtil.getUserInfo(applicationContext)
            userinfo.put(COLUMN_NAME_OF_DEVICEID, regId)
            BoxUtil.saveUserInfo(applicationContext, userinfo)
            val datajson: MutableMap<String, Any?> = HashMap()
            datajson.put(COLUMN_NAME_OF_DEVICEID, regId)
            datajson.put("id", BoxUtil.getUserid(applicationContext))
            val msg = OkHttpRequestUtils.doPost(app.jsbridge.BoxUtil.serverUrl("https://www.service-host.example/bxapiopenv2/open/regpush"), datajson.toString())
            Log.d(
                TAG,
                "upRegId " + BoxUtil.getUserid(applicationContext) + " " + BoxUtil.getPusherInfo(applicationContext) + "  => " + msg
            )
        })
    }

}
