/*
 * Wraps the system DownloadManager to report download progress and install the downloaded APK.
 * ProgressObserver runs on the Handler's looper when observed content changes. It queries the most
 * recently modified download and passes its byte counts to the listener. DownloadReceiver either
 * sends the user to this package's unknown-sources settings or calls installApk. installApk opens
 * a fixed APK file under files/apks through a FileProvider content URI.
 */
package com.ixlano.www.utils

import android.app.Activity
import android.app.DownloadManager
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.database.ContentObserver
import android.database.Cursor
import android.net.Uri
import android.os.Handler
import android.provider.Settings
import androidx.core.content.FileProvider
import java.io.File

class AppDownloadManager(val context: Context) {
	private val downloadManager: DownloadManager = context.getSystemService(Context.DOWNLOAD_SERVICE) as DownloadManager
	/**
	 * Handler() binds to the looper of the thread that creates this manager, so construction needs
	 * a thread with a looper.
	 */
	private val progressObserver = ProgressObserver(Handler())
	private val downloadReceiver: BroadcastReceiver =  DownloadReceiver()
	private var updateListener: UpdateListener? = null
	/**
	 * installApk always looks for jianzhuhezi.apk in this directory, and the provider authority
	 * must expose it.
	 */
	private var apkDir = context.getFilesDir().getAbsolutePath() + File.separator + "apks"

	interface UpdateListener {
		fun onProgress(done: Int, total: Int)
	}

	fun setUpdateListener(listener: UpdateListener) {
		updateListener = listener
	}

	// returns [bytes downloaded so far, total size, status] of this app's download that changed last
	private fun getDownloadStatus(downloadManager: DownloadManager): IntArray {
		val bytesAndStatus = intArrayOf(0, 0, 0)
		// No id filter is set, so the first row is simply whichever download changed last; with no
		// rows the result stays [0, 0, 0].
		val query = DownloadManager.Query().orderBy(DownloadManager.COLUMN_LAST_MODIFIED_TIMESTAMP, DownloadManager.Query.ORDER_DESCENDING)
		var cursor: Cursor? = null
		try {
			cursor = downloadManager.query(query)
			if (cursor != null && cursor.moveToFirst()) {
				bytesAndStatus[0] = cursor.getInt(cursor.getColumnIndexOrThrow(DownloadManager.COLUMN_BYTES_DOWNLOADED_SO_FAR))
				bytesAndStatus[1] = cursor.getInt(cursor.getColumnIndexOrThrow(DownloadManager.COLUMN_TOTAL_SIZE_BYTES))
				bytesAndStatus[2] = cursor.getInt(cursor.getColumnIndex(DownloadManager.COLUMN_STATUS))
			}
		} finally {
			cursor?.close()
		}
		return bytesAndStatus
	}

	private inner class ProgressObserver(handler: Handler) : ContentObserver(handler) {
		/**
		 * Only the first two values reach the listener; the status value is dropped.
		 */
		override fun onChange(selfChange: Boolean) {
			super.onChange(selfChange)
			val downloadStatus = getDownloadStatus(downloadManager
			)
			if (updateListener != null) {
				updateListener!!.onProgress(
					downloadStatus[0],
					downloadStatus[1]
				)
			}
		}
	}

	private inner class DownloadReceiver() : BroadcastReceiver(){
	    override fun onReceive(context: Context, intent: Intent) {
	        // Without install permission, the settings screen opens with request code 100, and
	        // that branch installs nothing.
	        if (!context.getPackageManager().canRequestPackageInstalls()) {
	            val packageURI = Uri.parse("package:" + context.getPackageName())
	            val intent = Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, packageURI)
	            ((context) as Activity).startActivityForResult(intent, 100)
	        } else {
	            installApk(this@AppDownloadManager,context, intent)
	        }
	    }
	}

	companion object {
		@JvmStatic
		fun installApk(manager: AppDownloadManager, context: Context, intent: Intent) {
			// A broadcast without a download id yields -1, and then no install is started; any
			// other id installs the same fixed file.
			val downloadId = intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, -1L)
			val installIntent = Intent()
			installIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
			installIntent.setAction(Intent.ACTION_VIEW)
			if (downloadId != -1L) {
				val apkUri = FileProvider.getUriForFile(
					context, "com.ixlano.www.provider",
					File(manager.apkDir, "jianzhuhezi.apk")
				)
				// The grant flags let the package installer read the content URI.
				installIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION or Intent.FLAG_GRANT_WRITE_URI_PERMISSION)
				installIntent.setDataAndType(apkUri, "application/vnd.android.package-archive")
				context.startActivity(installIntent)
			}
		}
	}
}
