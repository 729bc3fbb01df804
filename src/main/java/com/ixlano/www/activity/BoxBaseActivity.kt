/*
 * Base activity that supplies shared plumbing for subclasses: it reads the local file-server
 * address, shares a file through the system chooser, receives a "weixin_pay" broadcast and caches
 * device info. onCreate makes the status bar transparent and records device info. onResume
 * registers the broadcast receiver once, and onDestroy unregisters it, shuts down the executor and
 * deletes the files that were shared. Sharing takes two steps: shareFile remembers the path and
 * opens the chooser with request code 9100, then onActivityResult passes that path to onFileShared
 * and queues the file for deletion. Subclasses override the empty hook methods.
 */
package com.ixlano.www.activity

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.graphics.Color
import android.net.Uri
import android.os.Build
import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.FileProvider
import com.alibaba.fastjson.JSON
import com.alibaba.fastjson.JSONObject
import app.jsbridge.BoxUtil
import app.jsbridge.DiskCache
import com.ixlano.www.utils.QQUtil
import com.ixlano.www.utils.ToastUtil
import java.io.File
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

open class BoxBaseActivity : AppCompatActivity() {
    protected open fun getFileServerUrl(): String {
        val diskCache = DiskCache.getInstance(applicationContext);
        var fileExtra: JSONObject;
        try {
            val tmpFile = File(applicationContext.filesDir.absolutePath, "boxappcache.tmp");
            if (tmpFile.parentFile != null && !tmpFile.parentFile.exists()) {
                tmpFile.parentFile.mkdirs()
            }
            if (!tmpFile.exists()) {
                tmpFile.createNewFile()
            }
            val fileText: String = tmpFile.readText(Charsets.UTF_8);
            fileExtra = JSON.parseObject(fileText) ?: JSONObject()
        } catch (e: Exception) {
            fileExtra = JSONObject();
        }
        val fileServerPort = fileExtra.getIntValue("FILESERVER_PORT_KEY");
        return "http://${diskCache.serverInfo!!.host}:${fileServerPort}"
    }

    open protected fun shareFile(file: File, mimeType: String) {
        // A missing file only shows a toast and launches nothing.
        if (file.exists()) {
            // Kept so that onActivityResult knows which file was shared; only the latest path is
            // kept, so a second share before the result arrives replaces it.
            filePath = file.absolutePath;
            val intent = Intent(Intent.ACTION_SEND)
            val uri =
                if (applicationInfo.targetSdkVersion >= Build.VERSION_CODES.N)
                    FileProvider.getUriForFile(
                        this,
                        "${packageName}.provider", file
                    ) else Uri.fromFile(
                    file
                );
            intent.putExtra(Intent.EXTRA_STREAM, uri)
            intent.type = mimeType;
            intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK
            // These grant flags let the receiving app open the content URI without holding storage
            // permission itself.
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            intent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
            // This request code is matched in onActivityResult.
            startActivityForResult(Intent.createChooser(intent, "分享文件"), 9100);
        } else {
            ToastUtil.mToast.setText("分享文件不存在")
            ToastUtil.mToast.show()
        }
    }

    protected open fun onFileShared(filePath: String) {
    }

    private var filePath: String? = null;
    /** Files the chooser returned from: the app they went to may still read them, so they go at destroy. */
    private val sharedFiles = ArrayList<File>()
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // This runs for every result code, cancel included, so the hook fires even when nothing
        // was actually sent.
        if (requestCode == 9100) {
            if (filePath != null) {
                onFileShared(filePath!!);
                sharedFiles.add(File(filePath))
            }
        }
    }

    open protected fun onWeixinPayResult(response: String) {

    }

    /** The WeChat user info that WxManagerUtils.getPersonMessage fetched. */
    open fun wxauthcallback(result: String) {
    }

    /**
     * An inner class, so it can call this activity's onWeixinPayResult hook.
     */
    inner class ReceiveBroadCast : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            val action = intent.action
            if ("weixin_pay" == action) {
                val response = ""
                onWeixinPayResult(response);
            }
        }
    }

    /**
     * A cached pool for subclasses' background work; after shutdown in onDestroy, any new submit
     * throws RejectedExecutionException.
     */
    val executor: ExecutorService = Executors.newCachedThreadPool()
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        window.statusBarColor = Color.TRANSPARENT
        reportDeviceInfo()
    }

    private var receiver: ReceiveBroadCast? = null
    override fun onDestroy() {
        super.onDestroy()
        // shutdown lets running tasks finish but accepts no new ones.
        executor.shutdown()
        // Deleted only at destroy, because the target app may still be reading the file after the
        // chooser returns.
        sharedFiles.forEach { it.delete() }
        if (receiver != null) {
            unregisterReceiver(receiver)
            receiver = null
        }
    }

    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<String>,
        grantResults: IntArray,
    ) {
        var userId = BoxUtil.getUserId(applicationContext)
        // Device info is recorded again whenever the cached user id is not positive, before the
        // result is passed on.
        if (userId <= 0) reportDeviceInfo()
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
    }

    override fun onResume() {
        super.onResume()
        // onResume runs many times, so this guard registers the receiver only once; it stays
        // registered across pauses until onDestroy.
        if (receiver == null) {
            receiver = ReceiveBroadCast()
            val intentFilter = IntentFilter()
            intentFilter.addAction("weixin_pay")
            // Only senders holding the app's own signature permission (this app) reach it.
            registerReceiver(receiver, intentFilter, "com.ixlano.www.permission.WEIXIN_PAY", null)
        }
    }

    /**
     * Writes a JSON entry under "JIANZHUBOX_DEVICE" through BoxUtil's cache. "wx" is always 1,
     * while "qq" is 1 only when QQUtil reports the client as available.
     */
    fun reportDeviceInfo() {
        val context = applicationContext
        val deviceInfo = JSONObject()
        deviceInfo["qq"] = if (QQUtil.isQQClientAvailable(context)) 1 else 0
        deviceInfo["wx"] = 1
        deviceInfo["model"] = Build.MODEL
        deviceInfo["productor"] = Build.MANUFACTURER
        deviceInfo["brand"] = Build.BRAND
        deviceInfo["platform"] = "应用宝"
        deviceInfo["deviceid"] = BoxUtil.getDeviceId(context)
        BoxUtil.putCacheEntry(context, "JIANZHUBOX_DEVICE", deviceInfo)
        if ("" == deviceInfo.getString("deviceid")) {
        }
    }
}
