/*
 * Helpers for sharing and file handling, grouped in one object: hex-to-text decoding, turning a
 * bitmap or stream into bytes, a one-at-a-time toast, blocking image download, document URI
 * authority tests, and detection of installed client packages. The only shared state is mToast and
 * mProgressDialog. toastMessage replaces mToast on each call, and release drops both references.
 */
package com.ixlano.www.utils

import android.annotation.SuppressLint
import android.app.Activity
import android.app.Dialog
import android.content.Context
import android.content.pm.PackageInfo
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import android.os.Build
import android.util.Log
import android.widget.Toast
import java.io.ByteArrayOutputStream
import java.io.IOException
import java.io.InputStream
import java.net.HttpURLConnection
import java.net.URL
import java.nio.charset.Charset

object QQUtil {
    private const val TAG = "SDK_PDFViewer.Util"
    /**
     * This holds the one toast currently shown, so each new message can cancel the previous one.
     * It is touched only inside runOnUiThread and in release.
     */
    private var mToast: Toast? = null
    private var mProgressDialog: Dialog? = null
    private const val hexString = "0123456789ABCDEF"
    //图片最大的像素
    private const val MAX_DECODE_PICTURE_SIZE = 1920 * 1440
    var ACTION_OPEN_DOCUMENT = "android.intent.action.OPEN_DOCUMENT"

    var Build_VERSION_KITKAT = Build.VERSION_CODES.KITKAT
    private const val PATH_DOCUMENT = "document"
    private fun charToByte(c: Char): Byte {
        return hexString.indexOf(c).toByte()
    }

    /**
     * Strips a lowercase "0x" prefix, then reads the rest two characters at a time. Example:
     * "0x4142" becomes "4142", which gives bytes 0x41 and 0x42, which decode to "AB". An odd
     * trailing character is ignored because the byte count is length/2. A pair that fails to parse
     * is logged and leaves that byte at 0.
     */
    fun hexToString(hex: String): String {
        var hexString = hex
        // 移除前缀 "0x"（如果存在）
        if (hexString.startsWith("0x")) {
            hexString = hexString.substring(2)
        }

        val bytes = ByteArray(hexString.length / 2)
        for (i in bytes.indices) {
            try {
                // 将每两位十六进制字符转换成一个字节
                bytes[i] = (Integer.parseInt(hexString.substring(2 * i, 2 * i + 2), 16)).toByte()
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }

        // 将字节数组转换成UTF-8字符串
        try {
            // The local var is reused for the result. If decoding throws, the stripped hex is
            // returned instead of text.
            hexString = String(bytes, Charset.forName("utf-8"))
        } catch (e: Exception) {
            e.printStackTrace()
        }

        return hexString
    }


    @SuppressLint("Recycle")

    /**
     * Bitmap转byte[]
     */
    fun bmpToByteArray(bmp: Bitmap, needRecycle: Boolean): ByteArray {
        // PNG is lossless, so the quality value 100 is ignored by the encoder.
        val output = ByteArrayOutputStream()
        bmp.compress(Bitmap.CompressFormat.PNG, 100, output)
        // Recycling comes only after compress has read the pixels. Once it runs, the caller's
        // bitmap can no longer be drawn or used.
        if (needRecycle) {
            bmp.recycle()
        }
        val result = output.toByteArray()
        try {
            output.close()
        } catch (e: Exception) {
            e.printStackTrace()
        }
        return result
    }


    /**
     * Reads one byte at a time until read returns -1. A null stream throws inside the try and,
     * like any read error, gives null with partial data discarded. The input stream is not closed
     * here, so the caller still owns it.
     */
    fun inputStreamToByte(input: InputStream?): ByteArray? {
        try {
            val bytestream = ByteArrayOutputStream()
            var ch: Int
            while (input!!.read().also { ch = it } != -1) {
                bytestream.write(ch)
            }
            val imgdata = bytestream.toByteArray()
            bytestream.close()
            return imgdata
        } catch (ex: Exception) {
            ex.printStackTrace()
        }
        return null
    }


    /**
     * 发送一个Toast，先取消上一个
     *
     * @param activity   Activity对象
     * @param message    要展示的Toast消息
     * @param logLevel   日志等级
     */
    @JvmOverloads
    fun toastMessage(activity: Activity, message: String, logLevel: String? = null) {
        //输出log帮助定位问题
        if ("w" == logLevel) {
            // A logLevel of "w" or "e" picks that log level. Null or any other value logs at
            // debug.
            Log.w("sdkDemo", message)
        } else if ("e" == logLevel) {
            Log.e("sdkDemo", message)
        } else {
            Log.d("sdkDemo", message)
        }
        // The toast is created and shown on the UI thread, so this method can be called from any
        // thread.
        activity.runOnUiThread {
            mToast?.cancel()
            mToast = null
            mToast = Toast.makeText(
                activity,
                message,  // 消息
                Toast.LENGTH_SHORT // 显示时长SHORT或LONG
            )
            mToast!!.show()
        }
    }



    /**
     * This downloads and decodes synchronously on the calling thread, so it must not run on the
     * main thread, where Android rejects network access. It returns null on an I/O failure, on
     * running out of memory, or when decodeStream cannot decode the data.
     */
    fun getbitmap(imageUri: String): Bitmap? {
        // 显示网络上的图片
        Log.v(TAG, "getbitmap:$imageUri")
        var bitmap: Bitmap? = null
        try {
            val myFileUrl = URL(imageUri)
            val conn = myFileUrl.openConnection() as HttpURLConnection
            conn.doInput = true
            conn.connect()
            val input = conn.inputStream
            bitmap = BitmapFactory.decodeStream(input)
            input.close()
            Log.v(TAG, "image download finished.$imageUri")
        } catch (e: OutOfMemoryError) {
            e.printStackTrace()
        } catch (e: IOException) {
            e.printStackTrace()
            Log.v(TAG, "getbitmap bmp fail---")
        }
        return bitmap
    }




    /**
     * 释放ProgressDialog和Toast资源
     */
    fun release() {
        // This only clears the references. A toast already on screen stays until its own duration
        // ends.
        mProgressDialog = null
        mToast = null
    }


    /**
     * @param uri The Uri to check.
     * @return Whether the Uri authority is ExternalStorageProvider.
     */
    fun isExternalStorageDocument(uri: Uri): Boolean {
        // This is an exact string match on the authority. A Uri with no authority returns false.
        return "com.android.externalstorage.documents" == uri.authority
    }


    /**
     * @param uri The Uri to check.
     * @return Whether the Uri authority is DownloadsProvider.
     */
    fun isDownloadsDocument(uri: Uri): Boolean {
        return "com.android.providers.downloads.documents" == uri.authority
    }



    /**
     * @param uri The Uri to check.
     * @return Whether the Uri authority is MediaProvider.
     */
    fun isMediaDocument(uri: Uri): Boolean {
        return "com.android.providers.media.documents" == uri.authority
    }



    /**
     * @param uri The Uri to check.
     * @return Whether the Uri authority is Google Photos.
     */
    fun isGooglePhotosUri(uri: Uri): Boolean {
        return "com.google.android.apps.photos.content" == uri.authority
    }


    /**
     * 检测手机是否安装了QQ轻聊版、QQ或TIM客户端
     *
     * @param applicationContext 应用上下文
     */
    fun isQQClientAvailable(applicationContext: Context): Boolean {
        // The three package names are checked in the order given, stopping at the first one found.
        return isPkgInstalled(applicationContext, "com.tencent.qqlite") || isPkgInstalled(
            applicationContext,
            "com.tencent.mobileqq"
        ) || isPkgInstalled(
            applicationContext, "com.tencent.tim"
        )
    }

    private fun isPkgInstalled(applicationContext: Context, pkgName: String): Boolean {
        val packageManager = applicationContext.packageManager
        var pkgInfo: PackageInfo? = null
        try {
            // getPackageInfo throws when the package is absent. Any exception leaves pkgInfo null
            // and so counts as not installed.
            pkgInfo = packageManager.getPackageInfo(pkgName, 0)
        } catch (e: Exception) {
        }
        return pkgInfo != null
    }


}
