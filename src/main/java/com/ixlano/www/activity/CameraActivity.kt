/*
 * Lets the user take a photo with the camera app or pick one from the gallery and shows it in one
 * ImageView. The camera button creates an empty timestamped JPEG under the external cache's
 * image_caches folder, wraps it in a FileProvider URI stored in imageUri, and hands that URI to
 * the capture intent. onActivityResult then decodes from imageUri and returns the file's absolute
 * path as the image extra before closing. Gallery and preview results only update the ImageView.
 * The request-code fields tie each launched intent to its branch in onActivityResult.
 */
package com.ixlano.www.activity

import android.Manifest
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.BitmapFactory
import android.net.Uri
import android.os.Bundle
import android.provider.MediaStore
import android.util.Log
import android.widget.Button
import android.widget.ImageView
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.core.content.FileProvider
import com.ixlano.www.util.FileUtil
import com.ixlano.www.R
import java.io.File
import java.io.FileNotFoundException
import java.io.IOException

class CameraActivity : BoxBaseActivity() {
    companion object {
        const val BASE_ZERO = 0b0
    }

    /**
     * Set by the camera button before capture and read back when the camera result arrives, so
     * that result depends on the button having run in this instance; the preview fallback also
     * overwrites it.
     */
    private lateinit var imageUri: Uri
    /**
     * Absolute path ending in image_caches; the camera result rebuilds the returned file path from
     * it.
     */
    private lateinit var imageCacheDir: String
    private lateinit var picture: ImageView
    private val cameraRequestCode = 100;
    private val galleryRequestCode = 110;
    private val extraRequestCode = 120;
    private val previewRequestCode = 121;
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if(requestCode == cameraRequestCode) {
            if(resultCode == RESULT_OK) {
                try {
                    // decodeStream yields null for data it cannot decode, and setImageBitmap(null)
                    // then clears the view.
                    val bitmap = BitmapFactory.decodeStream(contentResolver.openInputStream(imageUri))
                    picture.setImageBitmap(bitmap)
                } catch (e: FileNotFoundException) {
                    e.printStackTrace()
                }
                // 返回照片路径给打开本页面的网页文件选择
                setResult(RESULT_OK, Intent().putExtra("image", File(imageCacheDir, imageUri.lastPathSegment!!).absolutePath))
                finish()
            }
        } else if(requestCode == galleryRequestCode) {
            if(resultCode == RESULT_OK) {
                try {
                    // data must be non-null on success; the local imageUri shadows the field, so a
                    // gallery pick leaves the camera URI untouched, and no result or finish
                    // follows.
                    val imageUri: Uri? = data!!.data
                    imageUri?.let {
                        val filePath: String = FileUtil.getRealFilePath(this, imageUri)
                        val bitmap = BitmapFactory.decodeFile(filePath)
                        picture.setImageBitmap(bitmap)
                    }
                } catch (e: FileNotFoundException) {
                    e.printStackTrace()
                }
            }
        } else if(requestCode == extraRequestCode) {
        } else if(requestCode == previewRequestCode) {
            if(resultCode == RESULT_OK) {
                try {
                    // The image extra must be present; a null path throws at the non-null
                    // assertion, which the FileNotFoundException handler does not catch.
                    val imagePath: String? = data!!.getStringExtra("image")
                    Log.println(Log.DEBUG, CameraActivity::class.java.simpleName,
                        String.format("%s : %b", imagePath, File(imagePath!!).exists()))
                    // When direct path decoding returns null, the else branch opens the same file
                    // through this app's FileProvider authority and the content resolver.
                    val bitmap = BitmapFactory.decodeFile(imagePath)
                    if(bitmap != null) {
                        picture.setImageBitmap(bitmap)
                    } else {
                        imageUri = Uri.fromFile(File(imagePath))
                        imageUri = FileProvider.getUriForFile(this, packageName + ".provider", File(imagePath))
                        Log.println(Log.DEBUG, CameraActivity::class.java.simpleName, imageUri.toString())
                        val providedBitmap = BitmapFactory.decodeStream(contentResolver.openInputStream(imageUri))
                        picture.setImageBitmap(providedBitmap)
                    }
                } catch (e: FileNotFoundException) {
                    e.printStackTrace()
                }
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        setContentView(R.layout.activity_boxcamera)
        picture = findViewById(R.id.imageView)
        super.onCreate(savedInstanceState)
        // externalCacheDir is null when shared storage is unavailable, and the non-null assertion
        // then throws during creation.
        imageCacheDir = applicationContext
            .externalCacheDir!!.absolutePath + File.separator + "image_caches"

        findViewById<Button>(R.id.gallery).setOnClickListener {
            val intent = Intent(Intent.ACTION_GET_CONTENT)
            intent.type = "image/*"
            startActivityForResult(intent, galleryRequestCode)
        }
        findViewById<Button>(R.id.camera).setOnClickListener {
            // Camera and write permissions must both be granted already; otherwise the tap only
            // requests them with code 1, and no capture starts until a later tap.
            if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                == PackageManager.PERMISSION_GRANTED
                && ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA)
                == PackageManager.PERMISSION_GRANTED
            ) {
                // Millisecond timestamp names keep successive captures apart; a same-named file is
                // deleted and recreated empty so the camera writes into a fresh file.
                val imgName:String = String.format("%s.jpg", System.currentTimeMillis())
                val imgFile: File = File(imageCacheDir, imgName)
                try {
                    if(!imgFile.parentFile.exists()) {
                        imgFile.parentFile.mkdirs()
                    }
                    if(imgFile.exists()) {
                        imgFile.delete()
                    }
                    // An IOException from createNewFile skips the capture entirely.
                    imgFile.createNewFile()
                    imageUri = FileProvider.getUriForFile(this,
                        applicationContext.packageName + ".provider", imgFile)
                    val intent = Intent()
                    intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
                    intent.action = MediaStore.ACTION_IMAGE_CAPTURE
                    intent.putExtra(MediaStore.EXTRA_OUTPUT, imageUri)
                    startActivityForResult(intent, cameraRequestCode)
                } catch (e: IOException) {
                    e.printStackTrace()
                }
            } else {
                ActivityCompat.requestPermissions(
                    this, arrayOf(
                        Manifest.permission.CAMERA,
                        Manifest.permission.WRITE_EXTERNAL_STORAGE,
                        Manifest.permission.READ_EXTERNAL_STORAGE
                    ), 1
                )
            }
        }
        findViewById<Button>(R.id.preview).setOnClickListener {
            // Each missing permission is requested separately with code 1; the button does nothing
            // else.
            if (ContextCompat.checkSelfPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED
            ) {
                ActivityCompat.requestPermissions(this, arrayOf(Manifest.permission.READ_EXTERNAL_STORAGE), 1)
            }
            if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED
            ) {
                ActivityCompat
                    .requestPermissions(this, arrayOf(Manifest.permission.WRITE_EXTERNAL_STORAGE), 1)
            }
        }
    }
}
