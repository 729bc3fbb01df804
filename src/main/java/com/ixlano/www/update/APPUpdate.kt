/*
 * Runs a two-step remote update check and, if a newer build exists, offers it in a dialog.
 * appUpdateCheck fetches a settings endpoint on a background thread and, when its status is 200,
 * passes the returned message to updateCheck as the version server base. updateCheck fetches that
 * base plus "version", compares the server's apkver with the installed version name and, only when
 * the server's is greater, posts showUpdateDialog to the main thread. In the dialog, OK hands the
 * APK URL and MD5 to AppUpdater, and cancel is offered only when the update is optional.
 */
package com.ixlano.www.update

import android.content.Context
import android.os.Handler
import android.os.Looper
import app.update.VersionCheckRunnable
import android.view.LayoutInflater
import android.view.View
import android.widget.Button
import android.widget.TextView
import com.alibaba.fastjson.JSONObject
import com.ixlano.www.R
import com.ixlano.www.utils.BoxUtil
import com.ixlano.www.utils.OkHttpRequestUtils
import com.king.app.dialog.AppDialog
import com.king.app.updater.AppUpdater
import com.king.app.updater.http.OkHttpManager
import java.util.concurrent.Executors

object APPUpdate {

    fun appUpdateCheck(context: Context) {
        val cachedThreadPool = Executors.newCachedThreadPool()
        // The blocking GET runs on a pool thread, so the caller is not held up by the network
        // request.
        cachedThreadPool?.execute(Runnable {
            val responseStr: String = OkHttpRequestUtils.doGet("https://www.updates-host.example/bxapiopenv2/open/getSetting/versionserver")
            val responseJSON: JSONObject? = try {
                JSONObject.parseObject(responseStr)
            } catch (e: Exception) {
                e.printStackTrace()
                // Unparseable responses are logged and the check ends here with no retry and no
                // dialog.
                return@Runnable
            }
            // A missing status key becomes the string "null", and a numeric 200 becomes "200", so
            // the string compare handles both JSON forms.
            val status = responseJSON?.get("status").toString()
            if ("200" == status) {
                val message = responseJSON?.get("message").toString()
                updateCheck(context, message)
            }
        })
    }

    fun updateCheck(context: Context, versionServer: String) {
        val cachedThreadPool = Executors.newCachedThreadPool()
        cachedThreadPool?.execute(Runnable {
            val response: String = OkHttpRequestUtils.doGet(versionServer + "version")

            try {
                val responseJSON = JSONObject.parseObject(response)

                val apkverServer = responseJSON.getString("apkver")
                //比较版本号（逐段按数字比较，1.10 新于 1.9）
                if (VersionCheckRunnable.compareVersions(apkverServer, BoxUtil.getVersionName(context)) > 0) {
                    // Views must be built on the main thread, so the dialog is posted to the main
                    // looper instead of shown from the pool thread.
                    Handler(Looper.getMainLooper()).post {
                        showUpdateDialog(context, responseJSON.getString("apkinfo"), responseJSON.getString("apkpathweb"), responseJSON.getString("md5"), responseJSON.getBooleanValue("upneed"))
                    }
                }
            } catch (e: Exception) {
                // Parse errors and any other exception thrown in this block are only logged, and
                // no dialog appears.
                e.printStackTrace()
            }
        })
    }

    fun showUpdateDialog(context: Context, description: String, apkurl: String, md5: String, mustUpdate: Boolean) {
        val view = LayoutInflater.from(context).inflate(R.layout.dialog_update_custom, null)
        //标题
        val tvTitle = view.findViewById<TextView>(R.id.tvTitle)
        tvTitle.text = "检测到更新"
        //更新内容
        val tvContent = view.findViewById<TextView>(R.id.tvContent)
        tvContent.text = description

        val btnCancel = view.findViewById<Button>(R.id.btnCancel)
        //强制更新
        if (mustUpdate) {
            // With cancel hidden, OK is the only button, so a mandatory update gives no in-dialog
            // way to decline.
            btnCancel.visibility = View.GONE
        } else {
            btnCancel.setOnClickListener(View.OnClickListener { AppDialog.INSTANCE.dismissDialog() })
        }

        val btnOK = view.findViewById<Button>(R.id.btnOK)
        btnOK.setOnClickListener(View.OnClickListener {
            // The URL and MD5 come straight from the version server response fields apkpathweb and
            // md5.
            AppUpdater.Builder()
                    .setUrl(apkurl)
                    .setApkMD5(md5)
                    .setVibrate(true)
                    .build(context)
                    .setHttpManager(OkHttpManager.getInstance())
                    .start()
            // The dialog closes right after the download is started instead of waiting for it to
            // finish.
            AppDialog.INSTANCE.dismissDialog()
        })
        AppDialog.INSTANCE.showDialog(context, view, false)
    }

}
