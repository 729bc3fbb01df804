/*
 * Checks and requests Android runtime permissions for an activity: one-permission requests for
 * camera, storage, install and location, batched requests for storage, camera and location
 * together, and rationale dialogs. Each request method first tests the current grant and returns
 * early when it already holds. Otherwise it passes the request to ActivityCompat with one of the
 * private request codes. The system answers in the activity's own result callback, which must
 * forward the code and results to onRequestPermissionsResult here. The object keeps no state
 * between calls.
 */
package com.ixlano.www.utils

import android.Manifest
import android.app.Activity
import android.app.AlertDialog
import android.content.pm.PackageManager
import androidx.annotation.RequiresApi
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import com.ixlano.www.R

/**
 * 敏感权限申请管理类
 */
object PermissionHandler {

    /**
     * Request codes given to ActivityCompat.requestPermissions so the result callback can tell
     * requests apart. Both batched requests also reuse the camera code 0, so their answers arrive
     * under the camera branch.
     */
    private const val MY_PERMISSIONS_REQUEST_CAMERA = 0
    private const val MY_PERMISSIONS_REQUEST_STORAGE = 1
    private const val MY_PERMISSIONS_REQUEST_LOCATION = 3
    private const val MY_PERMISSIONS_REQUEST_INSTALL = 4
    private const val MY_PERMISSIONS_REQUEST_FOREGROUND_SERVICE = 5


    // 检查权限，返回帅选结果
    fun hasPermission(activity: Activity, permission: String): Boolean {
        // Any result other than PERMISSION_GRANTED, including a denial, yields false.
        return ContextCompat.checkSelfPermission(
            activity,
            permission
        ) == PackageManager.PERMISSION_GRANTED
    }

    /**
     * 显示提示
     * @param message_id 提示文字
     */
    fun showRequestPermissionRationale(
        activity: Activity,
        permissions: Array<out String>,
        message_id: Int,
        permission_code: Int
    ) {
        // An empty array shows no dialog; otherwise OK requests the permissions under permission_code.
        if (permissions.isEmpty()) {
            return
        }
        // The dialog has only a positive button. Closing it any other way, such as with the back
        // key, requests nothing.
        AlertDialog.Builder(activity)
            .setTitle(R.string.permission_rationale_title)
            .setMessage(message_id)
            .setIcon(android.R.drawable.ic_dialog_alert)
            .setPositiveButton(
                android.R.string.ok
            ) { _, _ -> ActivityCompat.requestPermissions(activity, permissions, permission_code) }
            .show()
    }

    /**
     * 显示提示
     * @param message_id 提示文字
     */
    fun showRequestPermissionRationale(activity: Activity, message_id: Int) {
        // Informational only: the null listener makes OK just close the dialog, and no permission
        // request is made.
        AlertDialog.Builder(activity)
            .setTitle(R.string.permission_rationale_title)
            .setMessage(message_id)
            .setIcon(android.R.drawable.ic_dialog_alert)
            .setPositiveButton(
                android.R.string.ok, null
            )
            .show()
    }


    /**
     * 安装权限
     */
    fun requestInstallPermission(activity: Activity) {
        // The same three-step pattern applies: return if granted, explain first if the system asks
        // for a rationale, otherwise request directly under code 4.
        val installPermission =
            ContextCompat.checkSelfPermission(activity, Manifest.permission.REQUEST_INSTALL_PACKAGES)
        if (installPermission == PackageManager.PERMISSION_GRANTED) {
            //拥有权限，执行操作
            return
        }
        //检查还是否需要申请权限
        if (ActivityCompat.shouldShowRequestPermissionRationale(
                activity,
                Manifest.permission.REQUEST_INSTALL_PACKAGES
            )
        ) {

            // The rationale flag is true only after the user has denied once without choosing not
            // to be asked again. So a first request skips the dialog and goes straight to the
            // system prompt.
            showRequestPermissionRationale(
                activity,
                arrayOf(Manifest.permission.REQUEST_INSTALL_PACKAGES),
                R.string.permission_install, MY_PERMISSIONS_REQUEST_INSTALL
            )
        } else {
            ActivityCompat.requestPermissions(
                activity,
                arrayOf(Manifest.permission.REQUEST_INSTALL_PACKAGES),
                MY_PERMISSIONS_REQUEST_INSTALL
            )
        }

    }

    /**
     * 请求照相权限
     */
    fun requestCameraPermission(activity: Activity) {
        // There is no rationale step here. A missing grant always goes straight to the system
        // prompt, and the answer comes back under code 0.
        val cameraPermission =
            ContextCompat.checkSelfPermission(activity, Manifest.permission.CAMERA)
        if (cameraPermission == PackageManager.PERMISSION_GRANTED) {
            //拥有权限
            return
        }
        //申请权限
        ActivityCompat.requestPermissions(
            activity,
            arrayOf(Manifest.permission.CAMERA),
            MY_PERMISSIONS_REQUEST_CAMERA
        )

    }


    /**
     * 请求存储权限
     */
    fun requestStoragePermission(activity: Activity) {

        // Only the write permission is checked and requested. The read permission is left to the
        // batched methods below.
        val writeStoragePermission =
            ContextCompat.checkSelfPermission(activity, Manifest.permission.WRITE_EXTERNAL_STORAGE)
        if (writeStoragePermission == PackageManager.PERMISSION_GRANTED) {
            //拥有权限，执行操作
            return
        }
        ActivityCompat.requestPermissions(
            activity,
            arrayOf(Manifest.permission.WRITE_EXTERNAL_STORAGE),
            MY_PERMISSIONS_REQUEST_STORAGE
        )

    }


    /**
     * 请求定位权限
     */
    fun requestLocationPermission(activity: Activity) {
        /*只需要检查读取一次 定位权限
        */
        val hasLocationPermission = ContextCompat.checkSelfPermission(activity, Manifest.permission.ACCESS_COARSE_LOCATION) ==
            PackageManager.PERMISSION_GRANTED && ContextCompat.checkSelfPermission(activity, Manifest.permission.ACCESS_FINE_LOCATION) ==
                PackageManager.PERMISSION_GRANTED
        // This returns only when coarse and fine are both granted. If either is missing, the
        // request below asks for both again, fine first.
        if (hasLocationPermission) {
            //拥有权限，执行操作
            return
        }
        // This is a var because it may be replaced by a longer copy. For example, on API 29 the
        // request holds three permissions, and on any other level it holds two.
        var list = arrayOf(
            Manifest.permission.ACCESS_FINE_LOCATION,
            Manifest.permission.ACCESS_COARSE_LOCATION
        )
        // Background location joins the request on API 29 only: from API 30 the system ignores a
        // request that holds it together with the foreground ones, so it must be asked alone there.
        if (android.os.Build.VERSION.SDK_INT == android.os.Build.VERSION_CODES.Q) {
            // 后台定位权限加入申请列表
            list = list.plus(Manifest.permission.ACCESS_BACKGROUND_LOCATION)
        }
        // Permissions that are already granted may appear in the array. The system answers for
        // each entry in the same order.
        ActivityCompat.requestPermissions(activity, list, MY_PERMISSIONS_REQUEST_LOCATION)
    }

    /**
     * The annotation only tells lint and callers the minimum API level. The body itself makes no
     * version check.
     */
    @RequiresApi(android.os.Build.VERSION_CODES.HONEYCOMB_MR2)
    fun requestAllPermission(activity: Activity) {
        // plus returns a new array each time, so the result is reassigned after every step. It
        // starts empty so that nothing is requested when every check passes.
        var permissions = arrayOf<String>()
        activity.checkPermission(
            Manifest.permission.READ_EXTERNAL_STORAGE,
            android.os.Process.myPid(),
            android.os.Process.myUid()
        )
        // 检查应用程序是否具有存储权限
        if (ContextCompat.checkSelfPermission(
                activity,
                Manifest.permission.READ_EXTERNAL_STORAGE
            ) != PackageManager.PERMISSION_GRANTED
            || ContextCompat.checkSelfPermission(
                activity,
                Manifest.permission.WRITE_EXTERNAL_STORAGE
            ) != PackageManager.PERMISSION_GRANTED
        ) {
            // 请求存储权限
            permissions =
                permissions.plus(Manifest.permission.READ_EXTERNAL_STORAGE).plus(Manifest.permission.WRITE_EXTERNAL_STORAGE)
        }

        // 检查应用程序是否具有相机权限
        if (ContextCompat.checkSelfPermission(activity, Manifest.permission.CAMERA)
            != PackageManager.PERMISSION_GRANTED
        ) {
            // 请求相机权限
            permissions = permissions.plus(Manifest.permission.CAMERA)
        }

        // 检查应用程序是否具有定位权限
        if (ContextCompat.checkSelfPermission(activity, Manifest.permission.ACCESS_FINE_LOCATION)
            != PackageManager.PERMISSION_GRANTED
            || ContextCompat.checkSelfPermission(
                activity, Manifest.permission.ACCESS_COARSE_LOCATION
            ) != PackageManager.PERMISSION_GRANTED
        ) {
            // 请求定位权限
            permissions = permissions.plus(Manifest.permission.ACCESS_FINE_LOCATION).plus(Manifest.permission.ACCESS_COARSE_LOCATION)
        }
        // If nothing is granted, the array is READ, WRITE, CAMERA, FINE, COARSE. If only the
        // camera is missing, it is just CAMERA. The whole batch goes out under code 0, so
        // onRequestPermissionsResult judges it by the first entry only.
        if (permissions.isNotEmpty()) {
            ActivityCompat.requestPermissions(activity, permissions, MY_PERMISSIONS_REQUEST_CAMERA)
        }
    }

    /**
     * This builds the same list, in the same order and under the same code, as
     * requestAllPermission. It tests each grant through hasPermission and carries no API
     * annotation.
     */
    fun requestPhotoPermissions(activity: Activity) {
        var permissions = arrayOf<String>()
        // 检查应用程序是否具有存储权限
        if (!hasPermission(activity, Manifest.permission.READ_EXTERNAL_STORAGE)
            || !hasPermission(activity, Manifest.permission.WRITE_EXTERNAL_STORAGE)
        ) {
            // 请求存储权限
            permissions =   permissions.plus(Manifest.permission.READ_EXTERNAL_STORAGE).plus(
                Manifest.permission.WRITE_EXTERNAL_STORAGE)
        }

        // 检查应用程序是否具有相机权限
        if (!hasPermission(activity, Manifest.permission.CAMERA)) {
            // 请求相机权限
            permissions = permissions.plus(Manifest.permission.CAMERA)
        }

        // 检查应用程序是否具有定位权限
        if  (!hasPermission(activity, Manifest.permission.ACCESS_FINE_LOCATION)
            || !hasPermission(activity, Manifest.permission.ACCESS_COARSE_LOCATION)
        ) {
            // 请求定位权限
            permissions =  permissions.plus(Manifest.permission.ACCESS_FINE_LOCATION).plus(Manifest.permission.ACCESS_COARSE_LOCATION)
        }
        // An empty array means every permission is held, so no system prompt is shown.
        if (permissions.isNotEmpty()) {
            ActivityCompat.requestPermissions(activity, permissions, MY_PERMISSIONS_REQUEST_CAMERA)
        }
    }

    /**
     * 是否有相机权限
     */
    fun hasCameraPermission(activity: Activity): Boolean {
        // This is the same test as hasPermission, fixed to CAMERA.
        return ContextCompat.checkSelfPermission(
            activity,
            Manifest.permission.CAMERA
        ) == PackageManager.PERMISSION_GRANTED
    }

    /**
     * 是否有存储卡权限
     */
    fun hasStoragePermission(activity: Activity): Boolean {
        // Only the write permission counts as storage access here, matching what
        // requestStoragePermission asks for.
        return ContextCompat.checkSelfPermission(
            activity,
            Manifest.permission.WRITE_EXTERNAL_STORAGE
        ) == PackageManager.PERMISSION_GRANTED
    }

    /**
     * 是否有定位权限
     */
    fun hasLocationPermission(activity: Activity): Boolean {
        // Both location grants must be held, the same condition requestLocationPermission uses to
        // return early.
        return ContextCompat.checkSelfPermission(
            activity,
            Manifest.permission.ACCESS_COARSE_LOCATION
        ) == PackageManager.PERMISSION_GRANTED
                && ContextCompat.checkSelfPermission(
            activity,
            Manifest.permission.ACCESS_FINE_LOCATION
        ) == PackageManager.PERMISSION_GRANTED
    }


    /**
     * The activity must call this from its own onRequestPermissionsResult with the code and grant
     * array it received. Each branch reads only grantResults[0], which answers the first
     * permission in the request. An empty array, given when the request was interrupted, is
     * handled the same way as a denial. Codes 4 and 5 match no branch and pass through with no
     * action.
     */
    fun onRequestPermissionsResult(requestCode: Int, grantResults: IntArray) {
        when (requestCode) {
            MY_PERMISSIONS_REQUEST_CAMERA -> {
                //拒绝
                if (grantResults.isEmpty() || grantResults[0] != PackageManager.PERMISSION_GRANTED) {
                    return
                }
                //同意


            }
            MY_PERMISSIONS_REQUEST_STORAGE -> {

                //拒绝
                if (grantResults.isEmpty() || grantResults[0] != PackageManager.PERMISSION_GRANTED) {
                    return
                }
                //同意

            }
            MY_PERMISSIONS_REQUEST_LOCATION -> {
                //拒绝
                if (grantResults.isEmpty() || grantResults[0] != PackageManager.PERMISSION_GRANTED) {
                    return
                }
                //同意
            }
        }
    }



}
