/*
 * Moves file contents between Base64 text and disk, and shares files through the system chooser. A
 * Base64 string given to shareFile is decoded by toFile into a uniquely named temporary .jpg. That
 * file is exposed through a FileProvider content URI and offered with a MIME type read from its
 * media metadata. The other methods convert a single file or image to or from Base64 on their own.
 */
package com.ixlano.www.utils

import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.media.MediaMetadataRetriever
import android.net.Uri
import android.util.Base64
import androidx.core.content.FileProvider
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.util.UUID

class FileShareUtils(context: Context) {
    var mContext: Context = context

    fun shareFile(base64Code:String) {
        var file=toFile(base64Code)
        shareFile(mContext, file)
    }

    /**
     * 通过系统分享面板分享文件
     */
    fun shareFile(context: Context, file: File?) {
        // A null or missing file only shows a toast, and no chooser is opened.
        if (file == null || !file.exists()) {
            ToastUtil.show("分享文件不存在")
            return
        }
        val intent = Intent(Intent.ACTION_SEND)
        intent.putExtra(
            Intent.EXTRA_STREAM,
            FileProvider.getUriForFile(context, context.packageName + ".provider", file)
        )
        intent.type = getMimeType(file.absolutePath)
        // Assigning flags replaces any earlier flags, so this line must come before addFlags.
        // NEW_TASK lets a non-activity context start the chooser, and the read grant lets the
        // receiving app open the content URI.
        intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        context.startActivity(Intent.createChooser(intent, "分享文件"))
    }

    private fun getMimeType(filePath: String?): String {
        val retriever = MediaMetadataRetriever()
        var type = "*/*"
        try {
            if (filePath != null) {
                retriever.setDataSource(filePath)
                // Without a MIME type entry the fallback stays.
                type = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_MIMETYPE) ?: type
            }
        } catch (ignored: Exception) {
        } finally {
            retriever.release()
        }
        return type
    }

    /**
     * 将文件编码成base64 字符串
     */
    fun encodeBase64File(path: String): String {
        val file = File(path)
        val inputFile = FileInputStream(file)
        val buffer = ByteArray(file.length().toInt())
        inputFile.read(buffer)
        inputFile.close()
        // Base64.DEFAULT wraps the encoded output into lines.
        return Base64.encodeToString(buffer, Base64.DEFAULT)
    }

    /**
     * base64 字符串转成文件
     */
    fun decoderBase64File(base64Code: String, targetPath: String) {
        val buffer = Base64.decode(base64Code, Base64.DEFAULT)
        val out = FileOutputStream(targetPath)
        out.write(buffer)
        out.close()
    }

    /**
     * 将 base64Code 解码后写入临时 .jpg 文件
     */
    fun toFile(base64Code: String): File {
        // The random UUID prefix keeps file names distinct, and the .jpg suffix is used whatever
        // the decoded bytes are.
        val photoFile = File.createTempFile(UUID.randomUUID().toString(), ".jpg")
        // The decoded bytes are written, as in decoderBase64File.
        val bytes = Base64.decode(base64Code, Base64.DEFAULT)
        val fileOutputStream = FileOutputStream(photoFile)
        fileOutputStream.write(bytes)
        fileOutputStream.close()
        return photoFile
    }

    /**
     * base64图片转Bitmap
     */
    fun base64ToPicture(imgBase64: String): Bitmap {
        var rawBase64 = imgBase64
        if (rawBase64.contains(",")) {
            // For a data URI such as data:image/png;base64,XYZ, only the text after the first
            // comma is kept.
            rawBase64 = rawBase64.split(",".toRegex()).dropLastWhile { it.isEmpty() }.toTypedArray()[1]
        }
        val bytes = Base64.decode(rawBase64, Base64.DEFAULT)
        return BitmapFactory.decodeByteArray(bytes, 0, bytes.size)
    }
}
