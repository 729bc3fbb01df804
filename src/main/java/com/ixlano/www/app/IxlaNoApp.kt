/*
 * Sets up app-wide state at startup: it builds and stores the service URLs in shared preferences,
 * prepares a single reusable toast, installs the crash handler, and then starts a local HTTP file
 * server. The server serves the external cache directory on the first free port found by probing.
 * That port is written into the cached JSON so other code can reach the server. The fileServer
 * field is the only state that links onCreate and onTerminate: it stays null unless startup
 * succeeds, and onTerminate stops the server only when it is set.
 */
package com.ixlano.www.app

import android.app.Activity
import android.app.Application
import android.widget.Toast
import app.main.callback.crash.CrashHandler
import app.jsbridge.BoxUtil
import app.jsbridge.LocalFileHttpServer
import com.ixlano.www.utils.ToastUtil
import fi.iki.elonen.NanoHTTPD
import java.net.ServerSocket
import java.net.SocketException
import java.util.logging.Level
import java.util.logging.Logger

class IxlaNoApp : Application() {
    @JvmField val activities = ArrayList<Activity>()
    override fun onCreate() {
        super.onCreate()
        // Splitting on ';' gives three path suffixes; index 1 feeds BASE_URL, index 0 feeds
        // WAP_URL and index 2 feeds READ__WAP__URL, and each is appended to the home URL with no
        // separator added.
        val defaultUrllist: List<String> = "appwap/#/;bxapiopenv2/open/;ropenapi/open/".split(";")
        BoxUtil.putSharedPref(applicationContext, "HOME_DOMAIN_URL", BoxUtil.serverUrl("https://www.home-domain.example/"))
        // The home URL is read back after being stored, so the prefixes use whatever
        // getHomeDomainUrl returns.
        val homeDomainUrl = BoxUtil.getHomeDomainUrl(applicationContext)
        BoxUtil.putSharedPref(applicationContext, "BASE_URL", homeDomainUrl+defaultUrllist[1])
        BoxUtil.putSharedPref(applicationContext, "WAP_URL", homeDomainUrl+defaultUrllist[0])
        BoxUtil.putSharedPref(applicationContext, "READ__WAP__URL", homeDomainUrl+defaultUrllist[2])
        ToastUtil.mContext = this.applicationContext
        ToastUtil.mToast = Toast.makeText(ToastUtil.mContext, "", Toast.LENGTH_LONG)
        CrashHandler.getInstance().init(this)
        // look for a free port for the local file server, starting at 1978 and stepping by 2
        var port = 1978
        while (true) {
            var busy = false
            try {
                // Opening and closing a socket tests the port, and use releases it again so the
                // file server can bind it; if 1978 is taken, 1980 is tried next.
                ServerSocket(port).use { }
                busy = false
            } catch (e: SocketException) {
                busy = true
            } catch (e: IllegalArgumentException) {
                busy = true
            }
            if (!busy) {
                break
            }
            port += 2
        }

        synchronized(this) {
            try {
                val cacheDir = applicationContext.externalCacheDir
                // If there is no external cache directory, the !! throws inside the try, so no
                // server is started, fileServer stays null and no port is recorded.
                val fileServerDir = cacheDir!!.absoluteFile
                fileServer =  LocalFileHttpServer(port, fileServerDir)
                fileServer!!.start()
                val jsonObject = BoxUtil.readCache(applicationContext)
                jsonObject.put("FILESERVER_PORT_KEY", port)
                BoxUtil.writeCache(applicationContext, jsonObject)
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
    }

    /**
     * Holds a value only after onCreate has built the server.
     */
    var fileServer: LocalFileHttpServer? = null


    override fun onTerminate() {
        super.onTerminate()
        if (fileServer != null) {
            try {
                fileServer!!.stop()
            } catch (e: Exception) {
                // Stop failures are only logged, so termination always continues.
                Logger.getLogger(NanoHTTPD::class.java.name).log(Level.SEVERE, "Could not stop all connections", e)
            }
        }
    }
}
