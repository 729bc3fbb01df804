/*
 * Turns a Uri into a file path. File and schemeless Uris give their path directly; others ask the
 * resolver for the DATA column and fall back to the path.
 */
package com.ixlano.www.util

import android.content.ContentResolver
import android.content.Context
import android.net.Uri
import android.provider.MediaStore

object FileUtil {
    /** The file path of a file or media Uri. */
    @JvmStatic
    fun getRealFilePath(context: Context, uri: Uri): String {
        if (uri.scheme == null || uri.scheme == ContentResolver.SCHEME_FILE) return uri.path.orEmpty()
        context.contentResolver.query(uri, arrayOf(MediaStore.MediaColumns.DATA), null, null, null)?.use {
            val index = it.getColumnIndex(MediaStore.MediaColumns.DATA)
            // A missing column, an empty cursor or a null DATA value falls through.
            if (index >= 0 && it.moveToFirst() && it.getString(index) != null) return it.getString(index)
        }
        return uri.path.orEmpty()
    }
}
