/*
 * Hosts a web home page, a PDF viewer and two overlay pages for that viewer, and switches between
 * them with fragment transactions while also toggling each fragment's container view, which all
 * start hidden. On launch it either sends the user to FirstActivity (request 10) when the cached
 * privilege flag is missing, or sets up the Tencent share listener and starts a network wait whose
 * success runs the version check. EventBus links the parts: ActionEventHolder events drive
 * first-start handling, login replies and the download progress dialog on the main thread, while
 * DocOperationHolder events from the viewer are forwarded to the web page. A PDF is opened from
 * the file cache when its key is indexed and its file exists; otherwise it is downloaded, and the
 * completed download is recorded in the cache before openPdf shows it. onActivityResult routes
 * file-chooser answers, share cleanup, advert results and the remaining codes to the Tencent SDK
 * and the PDF viewer.
 */
package com.ixlano.www

import android.Manifest
import android.annotation.SuppressLint
import android.app.AlertDialog
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageManager
import android.graphics.drawable.ColorDrawable
import android.os.AsyncTask
import android.net.ConnectivityManager
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.CountDownTimer
import android.os.Environment
import android.os.Handler
import android.os.Looper
import android.util.Log
import android.view.Gravity
import android.view.KeyEvent
import android.view.View
import android.view.WindowManager
import android.webkit.ValueCallback
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.Toast

import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.core.content.FileProvider
import androidx.core.view.get

import com.alibaba.fastjson.JSON
import com.ixlano.www.activity.AdvertActivity
import com.ixlano.www.activity.AdvertFullScreenActivity
import com.ixlano.www.activity.BoxBaseActivity
import com.ixlano.www.activity.BoxPayActivity
import com.ixlano.www.activity.PopFrameActivity
import com.ixlano.www.activity.PrivilegeViewerActivity
import app.main.callback.PdfDownloadTask
import com.ixlano.www.app.IxlaNoApp
import app.main.callback.crash.CrashHandler
import app.ui.progress.NumberProgressDialog
import app.doc.event.ActionEvent
import app.doc.event.ActionEventHolder
import app.doc.event.DocOperation
import app.doc.event.DocOperationHolder
import com.ixlano.www.fragment.BoxPdfViewer
import app.doc.model.DownloadProgress
import app.doc.model.PdfInfo
import app.browser.MarkListFragment
import app.browser.PageJumpFragment
import app.browser.WebFragment
import app.main.callback.AddFragmentTask
import app.main.callback.ChannelMapFetcher
import app.main.callback.CrashReportUploader
import app.main.callback.LoadJumpUrlTask
import app.main.callback.FirstStartNetworkReadyTask
import app.main.callback.OnCreateNetworkTimerTask
import app.main.callback.SettingLoader
import app.main.callback.ShowPdfViewerTask
import app.main.callback.FirstStartNetworkTimerTask
import app.main.callback.WebBackCallback
import app.update.VersionCheckRunnable
import app.jsbridge.BoxUtil
import app.jsbridge.ShareTracker
import com.ixlano.www.handler.LoginHandler
import com.ixlano.www.utils.BoxLogUtil
import com.ixlano.www.util.FileUtil
import app.jsbridge.KeyboardHeightListener
import app.jsbridge.SharedViewState
import com.ixlano.www.utils.PermissionHandler
import com.ixlano.www.utils.QQUiListener
import com.ixlano.www.utils.ToastUtil
import com.ixlano.www.utils.AppDownloadManager
import com.liulishuo.filedownloader.BaseDownloadTask
import com.liulishuo.filedownloader.FileDownloadListener
import com.liulishuo.filedownloader.FileDownloader
import com.module.ui.dialog.LoadingDialog
import com.tencent.tauth.Tencent

import java.io.File
import java.net.URLEncoder
import java.util.concurrent.Executors

import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

class MainActivity : BoxBaseActivity() {

    companion object{
        const val DEFAULT_CODE = 0
    }
    /**
     * Passed to Tencent.onActivityResultData; it is created together with tencent in onCreate, in
     * the request-10 result and in the first-activity event, so it stays null until one of those
     * paths has run.
     */
    var uiListener: QQUiListener? = null
    @JvmField var mainHandler: Handler? = null
    /**
     * There is at most one timer: checkNetworkConnection and onFinish both cancel it and set it to
     * null, which lets startNetworkTimer build a new one next time.
     */
    var networkTimer: CountDownTimer? = null
    /**
     * Becomes true only in checkNetworkConnection and is reset to false by startNetworkTimer;
     * onFinish and the first-activity event both read it to decide what to do.
     */
    var isNetworkConnected = false
    /**
     * onNetworkReady sets this to false and retryTimes from 3 to 5 before every version check.
     */
    var isStarted = false
    var retryTimes = 3
    var state = 0
    /**
     * Set by the share methods and read by onRestart, which skips the page reload once and then
     * clears the flag.
     */
    var isSharing = false
    var skipRestart = false
    /**
     * Set by showAdvert and cleared in onStart; onRestart runs before onStart, so the flag is
     * still set when onRestart checks it on return from an advert.
     */
    var isAdShowing = false
    /**
     * Holds the only dialog built by START_PROGRESS; END_OF_PROGRESS, onResume and onDestroy each
     * dismiss it and set it to null.
     */
    var progressDialog: NumberProgressDialog? = null
    /**
     * Built lazily in onRequestPermissionsResult and reused afterwards; pendingDialog is only
     * dismissed in this class, never built here.
     */
    var storageDialog: AlertDialog? = null
    var locationDialog: AlertDialog? = null
    var pendingDialog: AlertDialog? = null
    /**
     * Written by the download listeners' progress callbacks and read by the RUNING_PROGRESS
     * handler; it holds the last byte counts reported.
     */
    var downloadProgress: DownloadProgress = DownloadProgress()
    var cachedFiles = ArrayList<File>()
    @JvmField var homeFragment = WebFragment()
    @JvmField var pdfViewerFragment = BoxPdfViewer()
    @JvmField var menuFragment = PageJumpFragment()
    @JvmField var secondaryFragment = MarkListFragment()
    /**
     * onActivityResult and onRequestPermissionsResult match on these codes; request 10 is
     * FirstActivity, and any other unmatched result goes to the Tencent SDK and then to the PDF
     * viewer.
     */
    val REQUEST_FILE_CHOOSER = 200
    val REQUEST_CLIP_CHOOSER = 210
    val REQUEST_DELETE_TEMP = 300
    val REQUEST_AD = 899
    val REQUEST_LOCATION_PERMISSION = 600
    val REQUEST_READ_STORAGE = 601
    val REQUEST_WRITE_STORAGE = 603
    /** 分享后待删除的临时文件 */
    var tempFiles: MutableList<File> = ArrayList()
    /** 文件路径回调 */
    var filePathCallback: ValueCallback<Array<Uri>>? = null
    /** 拍照路径 */
    var cameraUri: Uri? = null
    /**
     * Filled from the "image" extra of a REQUEST_FILE_CHOOSER result.
     */
    var capturedImagePath: String = ""

    /**
     * onCreate sets a default route before parseIntentUrl may replace it; reading it before
     * onCreate throws because it is lateinit.
     */
    lateinit var jumpTargetUrl:String

    lateinit var maskImage: ImageView

    /**
     * Returns this activity, so inner listener classes and Java callers can reach the outer
     * instance.
     */
    fun getHostActivity(): MainActivity {
        return this
    }

    /**
     * A non-null capabilities object for the active network counts as connected; with no network
     * the result is null and nothing changes, so the timer keeps ticking.
     */
    fun checkNetworkConnection() {
        val manager = getApplicationContext().getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        if (manager.getNetworkCapabilities(manager.activeNetwork) != null) {
            isNetworkConnected = true
            onNetworkReady()
            // Cancelling here keeps onFinish from running after a successful check, so the app is
            // not closed once a network has been seen.
            networkTimer?.cancel()
            networkTimer = null
        }
    }

    fun onNetworkReady() {
        // Resets start-up state before running VersionCheckRunnable off the main thread.
        isStarted = false
        retryTimes = 5
        // Each call makes a new cached thread pool and gives it just this one runnable.
        Executors.newCachedThreadPool().execute(VersionCheckRunnable(getHostActivity()))
    }

    /**
     * The menu overlay is removed rather than hidden, so its isAdded turns false once the
     * transaction runs; onKeyDown and goToPage rely on that test. The container visibility is set
     * by hand because containers start GONE in onCreate.
     */
    fun hideMenuFragment() {
        getSupportFragmentManager()
            .beginTransaction()
            .remove(menuFragment)
            .show(pdfViewerFragment)
            .commit()
        findViewById<View>(R.id.menuFragment).setVisibility(View.GONE)
        findViewById<View>(R.id.pdfFragment).setVisibility(View.VISIBLE)
    }

    /**
     * Mirrors hideMenuFragment for the second overlay: removes it, shows the viewer and swaps the
     * containers' visibility.
     */
    fun hideSecondaryFragment() {
        getSupportFragmentManager()
            .beginTransaction()
            .remove(secondaryFragment)
            .show(pdfViewerFragment)
            .commit()
        findViewById<View>(R.id.secondaryFragment).setVisibility(View.GONE)
        findViewById<View>(R.id.pdfFragment).setVisibility(View.VISIBLE)
    }

    fun startNetworkTimer() {
        // Resets the flag so onFinish judges only the checks made during this countdown.
        isNetworkConnected = false
        // 每秒检查一次网络，10秒内未联网则退出应用
        if (networkTimer == null) {
            // A 10 000 ms countdown with a 1 000 ms interval gives roughly ten ticks, and each
            // tick checks the network again.
            networkTimer = object : CountDownTimer(10000, 1000) {
                override fun onTick(millisUntilFinished: Long) {
                    Log.d("CountDownTimer", "剩余时间: ${millisUntilFinished / 1000}秒")
                    checkNetworkConnection()
                }

                override fun onFinish() {
                    networkTimer?.cancel()
                    networkTimer = null
                    // With no network after the countdown, every activity in the app's list is
                    // finished and then the process is killed.
                    if (!isNetworkConnected) {
                        ToastUtil.mToast.setText("示例应用需要联网，请保障网络通常情况下，再启动APP")
                        ToastUtil.mToast.show()
                        val ixlaNoApp = getApplicationContext() as IxlaNoApp
                        for (activity in ixlaNoApp.activities) {
                            activity.finish()
                        }
                        android.os.Process.killProcess(android.os.Process.myPid())
                    }
                }
            }
        }
        // If a timer already exists it is reused and start() is called on it again.
        networkTimer?.start()
        // Checks once right away; if the network is already up, the timer that was just started is
        // cancelled straight away.
        checkNetworkConnection()
    }


    /**
     * Created with the same app id on each start-up path; a non-null value is what makes
     * onActivityResult forward results to the SDK.
     */
    var tencent: Tencent? = null
    /** The answer to a QQ share of the open document: a completed share is logged (box/req). */
    fun qqShareListener() = object : QQUiListener(getApplicationContext(), null, null) {
        // The log uses whatever document pdfViewerFragment holds when the share completes, not
        // when it began.
        override fun onComplete(o: Any) = ShareTracker.sendPdfLog(getApplicationContext(), pdfViewerFragment._pdfInfor, BoxLogUtil.QQSHARE_LOG_TEXT)
    }
    override fun onCreate(savedInstanceState: Bundle?) {
        Log.i("MainActivity", "onCreate")
        // Reset on every creation; nothing in this class sets it to true.
        isReady = false
        mainHandler = Handler(Looper.getMainLooper())
        // Default route for the page; parseIntentUrl below replaces it when the intent carries
        // data or a "url" extra.
        jumpTargetUrl = "pages/index/menus"
        setContentView(R.layout.activity_main)
        // getBoolean returns a nullable value, so a missing flag and a false flag both lead to
        // FirstActivity; its result (request 10) later finishes the Tencent setup and posts
        // TYPE_OF_FIRST_ACTIVITY.
        val hasPrivilaged = BoxUtil.readCache(getApplicationContext())
            .getBoolean("USER_PERMISSION_OF_PRIVILAGE_250805")
        if (hasPrivilaged == null || !hasPrivilaged) {
            BoxUtil.readCache(getApplicationContext())
            val intent = Intent(getHostActivity(), FirstActivity::class.java)
            getHostActivity().startActivityForResult(intent, 10)
        } else {
            val AppID = "YOUR_TENCENT_APP_ID"
            tencent = Tencent.createInstance(AppID, getApplicationContext())
            uiListener = qqShareListener()
            // onCreate already runs on the UI thread, so runOnUiThread runs the task at once,
            // before the rest of onCreate and before super.onCreate.
            runOnUiThread(OnCreateNetworkTimerTask(this))
        }
        maskImage = findViewById(R.id.imageView_mask)
        this.window.setBackgroundDrawable(resources.getDrawable(R.drawable.box_main_background, null))
        // SharedViewState keeps the activity, the first child of the content frame (the root
        // inflated by setContentView) and that view's layout params; the cast holds because its
        // parent is a FrameLayout.
        SharedViewState.activity = this
        val content: FrameLayout = findViewById(android.R.id.content)
        SharedViewState.view = content.get(0)
        // KeyboardHeightListener gets every global layout change of that root view.
        SharedViewState.view!!.getViewTreeObserver().addOnGlobalLayoutListener(KeyboardHeightListener.INSTANCE)
        val frameLayoutParams: FrameLayout.LayoutParams = SharedViewState.view!!.layoutParams as FrameLayout.LayoutParams
        SharedViewState.layoutParams = frameLayoutParams
        super.onCreate(savedInstanceState)
        parseIntentUrl(intent)

        Log.i("MainActivity", "onCreate Build.VERSION.SDK_INT ${Build.VERSION.SDK_INT}")
        // 针对 API 30 及以上版本的适配
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            window.setDecorFitsSystemWindows(false)
        } else {
            window.decorView.systemUiVisibility = View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
        }
        Log.i("MainActivity", "FileDownloader.setup")
        // FileDownloader is set up here, before downloadPdf or downloadToDocuments can create a
        // task.
        FileDownloader.setupOnApplicationOnCreate(getApplication())
        Log.i("MainActivity", "FileDownloader.setup END")
        val ixlaNoApp = getApplicationContext() as IxlaNoApp
        // This list is what the network timeout finishes before killing the process; onDestroy
        // removes the activity again.
        ixlaNoApp.activities.add(getHostActivity())
        // 监听 崩溃 文件
        val crashFileName = CrashHandler.getInstance().mContext
            .getSharedPreferences("crash", Context.MODE_PRIVATE)
            .getString("CRASH_FILE_NAME", "")
        // When the saved name points to an existing file, CrashReportUploader uploads it on
        // AsyncTask's serial executor.
        val crashFile = File(crashFileName!!)
        if (crashFile.isFile()) {
            AsyncTask.execute(CrashReportUploader(this, crashFile))
        }
        // From here on both @Subscribe methods receive events; onDestroy unregisters them.
        EventBus.getDefault().register(this)
        // The WeChat sign-in answer (authlogin) reaches the page through LoginHandler's receiver.
        LoginHandler.receiver = LoginHandler.WxAuthReceiver()
        // The receiver is registered on the application context for the "authlogin" action.
        getApplicationContext().registerReceiver(LoginHandler.receiver, IntentFilter("authlogin"))
        // All four containers start hidden; every path that shows a fragment also makes its
        // container visible.
        findViewById<View>(R.id.homeFragment).setVisibility(View.GONE)
        findViewById<View>(R.id.pdfFragment).setVisibility(View.GONE)
        findViewById<View>(R.id.menuFragment).setVisibility(View.GONE)
        findViewById<View>(R.id.secondaryFragment).setVisibility(View.GONE)
        // The home page is attached but kept hidden; showTip and backToHome reveal it later.
        if (!homeFragment.isAdded) {
            getSupportFragmentManager()
                .beginTransaction()
                .add(R.id.homeFragment, homeFragment)
                .hide(homeFragment)
                .commit()
        }
    }

    override fun onNewIntent(intent: Intent?) {
        super.onNewIntent(intent)
        if (intent != null) {
            // Only jumpTargetUrl changes here; the page picks it up when loadSettings next posts
            // LoadJumpUrlTask.
            parseIntentUrl(intent)
        }
    }

    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<String>,
        grantResults: IntArray
    ) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // The results form a chain: a location answer may ask again for location under
        // REQUEST_WRITE_STORAGE, whose answer may ask for storage under REQUEST_READ_STORAGE,
        // whose answer only closes the storage tip.
        when (requestCode) {
            REQUEST_LOCATION_PERMISSION -> {

                if (pendingDialog != null) {
                    pendingDialog!!.dismiss()
                }
                if (!PermissionHandler.hasLocationPermission(getHostActivity())) {
                    // styleDialog shows the tip dialog only when it is first built; later passes
                    // reuse it as it is and do not call show again.
                    if (locationDialog == null) {
                        locationDialog = AlertDialog.Builder(getHostActivity()).setMessage(R.string.privacy_tips_00)
                            .create()
                        styleDialog(locationDialog!!)
                    }
                    ActivityCompat.requestPermissions(
                        getHostActivity(),
                        arrayOf(
                            Manifest.permission.ACCESS_COARSE_LOCATION,
                            Manifest.permission.ACCESS_FINE_LOCATION
                        ),
                        REQUEST_WRITE_STORAGE
                    )
                }
            }

            REQUEST_READ_STORAGE -> {
                if (storageDialog != null) {
                    storageDialog!!.dismiss()
                }
            }

            REQUEST_WRITE_STORAGE -> {
                if (locationDialog != null) {
                    locationDialog!!.dismiss()
                }
                val hasWriteExternalStorage =
                    ContextCompat.checkSelfPermission(getHostActivity(), Manifest.permission.WRITE_EXTERNAL_STORAGE)
                if (!(hasWriteExternalStorage == PackageManager.PERMISSION_GRANTED)) {
                    if (storageDialog == null) {
                        storageDialog = AlertDialog.Builder(getHostActivity()).setMessage(R.string.privacy_tips_01)
                            .create()
                        styleDialog(storageDialog!!)
                    }
                    ActivityCompat.requestPermissions(getHostActivity(),
                        arrayOf(Manifest.permission.WRITE_EXTERNAL_STORAGE,Manifest.permission.READ_EXTERNAL_STORAGE),
                        REQUEST_READ_STORAGE)
                }
            }
        }
    }

    /**
     * The back key first closes the menu overlay, then the second overlay, then the PDF viewer;
     * otherwise the page's backtopage script runs with WebBackCallback. In every case the key is
     * consumed.
     */
    override fun onKeyDown(keyCode: Int, event: KeyEvent?): Boolean {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if (menuFragment.isAdded && menuFragment.isVisible) {
                hideMenuFragment()
                return true
            } else if (secondaryFragment.isAdded && secondaryFragment.isVisible) {
                hideSecondaryFragment()
                return true
            } else if (pdfViewerFragment.isAdded && pdfViewerFragment.isVisible) {
                backToHome(false)
                return true
            }
            homeFragment.agentWeb.jsAccessEntrace.quickCallJs("backtopage", WebBackCallback(this))
            return true
        }
        return super.onKeyDown(keyCode, event)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Any return from FirstActivity, whatever its result code, finishes the Tencent setup and
        // posts TYPE_OF_FIRST_ACTIVITY to onActionEventHolder.
        if (requestCode == 10) {
            val AppID = "YOUR_TENCENT_APP_ID"
            tencent = Tencent.createInstance(AppID, getApplicationContext())
            uiListener = qqShareListener()
            EventBus.getDefault()
                .post(
                    ActionEventHolder(
                        ActionEvent(
                            ActionEvent.TYPE_OF_FIRST_ACTIVITY, ""
                        )
                    )
                )
        } else if (requestCode == REQUEST_FILE_CHOOSER) {
            if (filePathCallback != null && requestCode == REQUEST_FILE_CHOOSER) {
                // A cancelled chooser still answers the callback, but with an empty array.
                var results = emptyArray<Uri>()
                if (resultCode == RESULT_OK) {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                        // 对于 Android 10 (Q) 及以上版本
                        capturedImagePath = data!!.getStringExtra("image")!!
                        val photoFile = File(capturedImagePath)
                        cameraUri = Uri.fromFile(photoFile)
                        results += cameraUri!!
                    } else {
                        // 对于 Android 9 (P) 及以下版本
                        if (data == null) {
                            // With no data, the answer is the cameraUri that was set before the
                            // chooser was launched; the !! throws if it was never set.
                            results += cameraUri!!
                        } else {
                            capturedImagePath = data.getStringExtra("image")!!
                            val photoFile = File(capturedImagePath)
                            cameraUri = Uri.fromFile(photoFile)
                            // The authority is the package name plus ".provider", so the page
                            // receives a content Uri in place of the file Uri.
                            val photoURI: Uri = FileProvider.getUriForFile(
                                getHostActivity(),
                                getHostActivity().getPackageName() + ".provider",
                                photoFile
                            )
                            cameraUri = photoURI
                            results += photoURI
                        }
                    }

                }
                // The WebView callback is answered and then cleared, so a later result cannot be
                // delivered to it a second time.
                filePathCallback!!.onReceiveValue(results)
                filePathCallback = null
            }
        } else if (requestCode == REQUEST_CLIP_CHOOSER) {
            if (filePathCallback != null && requestCode == REQUEST_CLIP_CHOOSER) {
                var results = emptyArray<Uri>()
                if (resultCode == RESULT_OK) {
                    // A single pick arrives as data.data; a multiple pick leaves it null and
                    // arrives in clipData instead.
                    val mClipImageUri = data!!.data
                    if (mClipImageUri != null) {
                        // Each picked Uri is turned into a file path and then exposed again
                        // through the FileProvider; cameraUri ends up holding the last item's Uri.
                        val cPath = FileUtil.getRealFilePath(getHostActivity(), mClipImageUri)
                        cameraUri =Uri.fromFile(File(cPath))
                        val photoURI: Uri = FileProvider.getUriForFile(
                            getHostActivity(),
                            getHostActivity().getPackageName() + ".provider",
                            File(cPath)
                        )
                        cameraUri = photoURI
                        results += photoURI
                    } else {
                        // 多选时逐个取出文件
                        val mClipData = data.clipData
                        if (mClipData != null && mClipData.itemCount > 0) {
                            val _count = mClipData.itemCount
                            var i = 0
                            while (i < _count) {
                                val item = mClipData.getItemAt(i)
                                val mClipImageUriItem = item.uri
                                val cPath = FileUtil.getRealFilePath(getHostActivity(), mClipImageUriItem)
                                cameraUri =Uri.fromFile(File(cPath))
                                val photoURI: Uri = FileProvider.getUriForFile(
                                    getHostActivity(),
                                    getHostActivity().getPackageName() + ".provider",
                                    File(cPath)
                                )
                                cameraUri = photoURI
                                results += photoURI
                                i++
                            }
                        }
                    }
                }
                filePathCallback!!.onReceiveValue(results)
                filePathCallback = null
            }
        } else if (requestCode == REQUEST_DELETE_TEMP) {
            // The shared temp files are deleted when the chooser returns, whatever its result
            // code.
            if (tempFiles.size > 0) {
                for (cacheFile in tempFiles) {
                    cacheFile.delete()
                }
                tempFiles.clear()
            }
        } else {
            // The Tencent SDK sees every other request code before the advert and viewer checks
            // below.
            if (tencent != null) {
                Tencent.onActivityResultData(requestCode, resultCode, data, uiListener)
            }
            // Only RESULT_OK leads to a page call: a true "reward" extra calls rewarded, and any
            // other OK result calls advert_canceled.
            if (requestCode == REQUEST_AD) {
                if (resultCode == RESULT_OK) {
                    if (data != null && data.getBooleanExtra("reward", false)) {
                        homeFragment.agentWeb.jsAccessEntrace.quickCallJs("rewarded")
                    } else {
                        homeFragment.agentWeb.jsAccessEntrace.quickCallJs("advert_canceled")
                    }
                }
            } else {
                // The remaining codes go to the viewer only while it is visible.
                if (pdfViewerFragment.isVisible) {
                    pdfViewerFragment.onActivityResult(requestCode, resultCode, data)
                }
            }
        }
    }

    @SuppressLint("UseCompatLoadingForDrawables")
    fun styleDialog(dlg: AlertDialog) {
        val dlgWindow = dlg.window

        if (dlgWindow != null) {
            val drawable = getDrawable(R.drawable.rounded_dialog)
            dlgWindow.setBackgroundDrawable(drawable)

            val dlgWindowParams = dlgWindow.attributes
            // The dialog spans the width; it is pinned to the top, 200 pixels down.
            dlgWindowParams.width = WindowManager.LayoutParams.MATCH_PARENT
            dlgWindowParams.gravity = Gravity.TOP
            dlgWindowParams.x = 0
            dlgWindowParams.y = 200
            dlgWindow.attributes = dlgWindowParams
        }
        dlg.show()
    }

    fun showAdvert(rewardId: String?, adsType: Int, adsDuration: Int) {
        var mIntent: Intent? = null
        // adsType 2 opens the full-screen advert, and every other value opens AdvertActivity; the
        // answer comes back under REQUEST_AD.
        if (adsType == 2) {
            mIntent = Intent(getHostActivity(), AdvertFullScreenActivity::class.java)
        } else {
            mIntent = Intent(getHostActivity(), AdvertActivity::class.java)
        }
        mIntent.putExtra("posid", rewardId)
        mIntent.putExtra("secnum", adsDuration)
        // Keeps onRestart from reloading the page when the advert screen closes.
        isAdShowing = true;
        getHostActivity().startActivityForResult(mIntent, REQUEST_AD)
    }

    fun goToPage(pageNum: Int) {
        // Only the menu overlay is closed when both overlays are added.
        if (menuFragment.isAdded) {
            hideMenuFragment()
        } else if (secondaryFragment.isAdded) {
            hideSecondaryFragment()
        }
        if (pdfViewerFragment.mPdfView != null) {
            // Page numbers arrive 1-based and jumpTo takes a 0-based index, so page 1 becomes 0;
            // if mPdfView is null nothing moves.
            pdfViewerFragment.mPdfView!!.jumpTo(pageNum - 1, false)
        }
    }

    /**
     * 展示提示语
     */
    fun showTip(tpStr: String) {
        // The viewer is only hidden here, so it stays added, unlike backToHome, which removes it.
        getSupportFragmentManager()
            .beginTransaction()
            .hide(pdfViewerFragment)
            .show(homeFragment)
            .commit()
        findViewById<View>(R.id.homeFragment).setVisibility(View.VISIBLE)
        findViewById<View>(R.id.pdfFragment).setVisibility(View.GONE)
        homeFragment.handleOperation(DocOperation(DocOperation.TYPE_OF_VIP_TIP, tpStr))
    }

    override fun onRestart() {
        Log.d("MainActivity", "MainActivity onRestart ")
        // The page is reloaded only when the user is not coming back from a share or an advert and
        // the web view has no back history; isSharing is cleared every time, so it suppresses just
        // one restart.
        if (!isSharing && !isAdShowing && !homeFragment.agentWeb.webCreator.webView.canGoBack()) {
            homeFragment.agentWeb.webCreator.webView.reload()
            homeFragment.agentWeb.jsAccessEntrace.quickCallJs("reloaduser", "")
        }
        isSharing = false
        super.onRestart()
    }

    override fun onStart() {
        Log.d("MainActivity", "onStart : "+BoxUtil.getUserId(getApplicationContext()))
        super.onStart()
        // Cleared only after onRestart has read it.
        isAdShowing = false;
    }

    override fun onResume() {
        // Closes any progress dialog still open when the user returns to the activity.
        if (progressDialog != null) {
            progressDialog!!.dismissProgress()
        }
        progressDialog = null
        super.onResume()
    }

    override fun onDestroy() {
        super.onDestroy()
        if (progressDialog != null) {
            progressDialog!!.dismissProgress()
        }
        // The web view's cache is cleared before the view is destroyed; the activity then leaves
        // the app's list and stops getting events.
        homeFragment.agentWeb.clearWebCache()
        homeFragment.agentWeb.destroy()
        progressDialog = null
        mainHandler = null
        val ixlaNoApp = getApplicationContext() as IxlaNoApp
        ixlaNoApp.activities.remove(getHostActivity())
        EventBus.getDefault().unregister(this)
    }

    /**
     * Runs on the UI thread, so the progress dialog is built, updated and closed there.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onActionEventHolder(holder: ActionEventHolder) {
        // This event is posted from the request-10 result; the connection flag decides which
        // start-up task runs, and on the main thread runOnUiThread runs it at once.
        if (holder.event.opType == ActionEvent.TYPE_OF_FIRST_ACTIVITY) {
            val AppID = "YOUR_TENCENT_APP_ID"
            tencent = Tencent.createInstance(AppID, getApplicationContext())
            uiListener = qqShareListener()
            if (isNetworkConnected == true) {
                runOnUiThread(FirstStartNetworkReadyTask(this))
            } else {
                runOnUiThread(FirstStartNetworkTimerTask(this))
            }
        } else if (holder.event.opType == ActionEvent.LOGIN_FINISH) {
            // The login reply's opData is passed to the page's wechatauthed call, and the loading
            // dialog is closed.
            homeFragment.agentWeb.jsAccessEntrace.quickCallJs("wechatauthed", holder.event.opData)
            LoadingDialog.dismissDialog()
        } else if (!Thread.currentThread().isInterrupted()) {
            if (holder.event.opType == ActionEvent.START_PROGRESS) {
                // A new dialog replaces progressDialog; an earlier one still shown is dismissed first.
                progressDialog?.dismissProgress()
                val dialog = NumberProgressDialog(getHostActivity())
                progressDialog = dialog
                dialog.dialog.setContentView(R.layout.download_progress)
                dialog.messageText = dialog.dialog.findViewById(R.id.textView_status)
                dialog.messageText!!.text = "正在连接服务器，请稍后..."
                dialog.progressNumber = dialog.dialog.findViewById(R.id.number_bar)
                // With a maximum of 100, the bar shows a percentage.
                dialog.progressNumber.max = 100
                dialog.progressNumber.progress = 0
                // 全屏半透明的进度窗口
                val dialogWindow = dialog.dialog.window!!
                val attributes = dialogWindow.attributes
                dialogWindow.setBackgroundDrawable(ColorDrawable(dialog.context.resources.getColor(R.color.progress_background)))
                // The dialog fills the screen at 0.9 alpha, and its decor view is at least as wide
                // as the display.
                attributes.alpha = 0.9f
                attributes.gravity = Gravity.CENTER_HORIZONTAL
                attributes.height = WindowManager.LayoutParams.MATCH_PARENT
                attributes.width = WindowManager.LayoutParams.MATCH_PARENT
                attributes.x = 0
                dialogWindow.attributes = attributes
                dialogWindow.decorView.minimumWidth = dialog.context.resources.displayMetrics.widthPixels
                dialog.dialog.show()
            } else if (holder.event.opType == ActionEvent.RUNING_PROGRESS) {
                if (progressDialog != null) {
                    // Multiplying before the Long division keeps the percentage exact: 1 500 000
                    // of 6 000 000 bytes gives 150 000 000 / 6 000 000 = 25.
                    val p = (downloadProgress.downloaded * 100 / downloadProgress.totalsize).toInt()
                    progressDialog!!.messageText!!.text = "正在下载，请稍后..."
                    progressDialog!!.progressNumber.progress = p
                }
            } else if (holder.event.opType == ActionEvent.END_OF_PROGRESS) {
                if (progressDialog != null) {
                    progressDialog!!.dismissProgress()
                }
                progressDialog = null
            }
        }
    }

    @JvmField var isReady: Boolean = false


    /**
     * 返回首页
     */
    fun backToHome(isErr: Boolean) {
        // Removing the viewer makes its isAdded false, which onKeyDown and onPDFViewEvent test;
        // isErr adds an error tip on the page.
        getSupportFragmentManager()
            .beginTransaction().remove(pdfViewerFragment).show(homeFragment)
            .commit()
        findViewById<View>(R.id.homeFragment).setVisibility(View.VISIBLE)
        if (isErr) {
            homeFragment.handleOperation(DocOperation(DocOperation.TYPE_OF_VIP_TIP, DocOperation.TYPE_STRING_OF_ERROR))
        }
    }

    /**
     * With BACKGROUND mode, events posted from the main thread run on a background thread, and
     * others run on the posting thread.
     */
    @Subscribe(threadMode = ThreadMode.BACKGROUND)
    fun onPDFViewEvent(e: DocOperationHolder) {
        // Every operation goes to the page first; only the three callback types below change state
        // here.
        homeFragment.handleOperation(e.operation)
        if (e.operation.opType == DocOperation.TYPE_OF_COLLECT_CALLBACK
            || e.operation.opType == DocOperation.TYPE_OF_SAVEIMAGE_CALLBACK
            || e.operation.opType == DocOperation.TYPE_OF_VIP_TIP_CALLBACK
        ) {

            // A VIP-tip answer brings the viewer back on the UI thread, but only while it is still
            // added.
            var needRefresh = e.operation.opType == DocOperation.TYPE_OF_VIP_TIP_CALLBACK && pdfViewerFragment.isAdded
            if (needRefresh) {
                runOnUiThread(ShowPdfViewerTask(this))
            }
            var needRemark = e.operation.opType == DocOperation.TYPE_OF_COLLECT_CALLBACK
            if (needRemark) {
                // toBoolean is true only for "true", ignoring case; on true the flag flips, so 1
                // becomes 0 and any other value becomes 1.
                if (e.operation.opData.toBoolean()) {
                    pdfViewerFragment._pdfInfor.collected = if ((pdfViewerFragment._pdfInfor.collected == 1)) 0 else 1
                    pdfViewerFragment.updateStrike()
                }
            } else {
                var needDel = e.operation.opType == DocOperation.TYPE_OF_SAVEIMAGE_CALLBACK
                var needDone = false
                if (needDel) {
                    // A true answer to the save-image callback deletes the file at the viewer's
                    // filePath when that path is non-empty and exists.
                    if (e.operation.opData.toBoolean()) {
                        if (pdfViewerFragment.filePath.orEmpty() != "" && File(pdfViewerFragment.filePath.orEmpty()).exists()) {
                            File(pdfViewerFragment.filePath.orEmpty()).delete()
                        }
                        ToastUtil.mToast.setText("已保存到工程相册")
                        ToastUtil.mToast.show()
                    }
                } else {
                    needDone = e.operation.opType == DocOperation.TYPE_OF_VIP_TIP_CALLBACK
                    if (needDone) {
                        // A true VIP-tip answer marks the open document's member state invalid.
                        if (e.operation.opData.toBoolean()) {
                            pdfViewerFragment._pdfInfor.invalidMember = true
                        }
                    }
                }
            }
        }
    }

    override fun onFileShared(filePath: String) {
    }

    fun parseIntentUrl(intent: Intent) {
        val uri: String? = intent.getDataString()
        val targetAppointUrl: String? = intent.getStringExtra("url")
        if (uri != null) {
            // After the scheme prefix is stripped, everything after the first "furl=" is
            // URL-encoded as UTF-8: "p?furl=a/b c" becomes "p?furl=a%2Fb+c". With no "furl=" the
            // text is kept; with two or more, only the part before the first is kept.
            val realUri: String = uri.replace("boxapp://www.box.example/", "")
            // furl 参数之后的内容需要重新编码
            val uriParts: List<String> = realUri.split("furl=")
            val urlBuilder: StringBuilder =
                StringBuilder(uriParts[0])
            if (uriParts.size == 2) {
                urlBuilder.append("furl=")
                    .append(URLEncoder.encode(uriParts[1], "utf-8"))
            }
            jumpTargetUrl = urlBuilder.toString()
        } else if (targetAppointUrl != null) {
            jumpTargetUrl = targetAppointUrl

        }
    }

    fun loadSettings() {
        val settings = arrayOf<String>(
            "share",
            "sharetitle",
            "wxtimeline",
            "domain",
            "shareIcon"
        )
        // One SettingLoader per key runs on AsyncTask's serial executor, one after another, with
        // ChannelMapFetcher queued after them.
        for (i: Int in 0 until settings.size) {
            val settingItem: String = settings.get(i)
            AsyncTask.execute(SettingLoader(this, settingItem))
        }
        AsyncTask.execute(ChannelMapFetcher(this))
        if ("" != jumpTargetUrl) {
            // The jump task runs on the UI thread and does not wait for the settings loaders.
            getHostActivity().runOnUiThread(LoadJumpUrlTask(this))
        }
    }

    /** 下载到文档目录 */
    fun downloadToDocuments(url: String, fileName: String) {
        val task: BaseDownloadTask = FileDownloader.getImpl().create(url)

        val builder = StringBuilder()
        val manager = AppDownloadManager(this@MainActivity)
        val separator = File.separator
        // The target is Documents/<package name>/tech/<fileName>, and the directory is created
        // when it is missing.
        val techDir = File(
            Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOCUMENTS).absolutePath +
                separator + manager.context.packageName + separator + "tech"
        )
        if (!techDir.exists()) {
            techDir.mkdirs()
        }
        builder.append(techDir.path)
        builder.append(separator)
        builder.append(fileName)
        // false means the path is the file itself, not a directory; no listener is set, so this
        // download drives neither the progress dialog nor openPdf.
        task.setPath(builder.toString(), false)
        task.setCallbackProgressTimes(300)
        task.setMinIntervalUpdateSpeed(400)
        task.start()
    }

    inner class ReceivePayBroadCast : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            if (intent.filterEquals(Intent("weixin_pay"))) {
                throw NullPointerException()
            }
            Log.e("ReceivePayBroadCast", intent.action.toString())
        }
    }

    /**
     * Opens a downloaded file in the current viewer document; its progress callback records byte
     * counts but posts no RUNING_PROGRESS, so the dialog's percentage does not move.
     */
    inner class PdfViewDownloadListener : FileDownloadListener() {
        override fun warn(task: BaseDownloadTask) {

        }

        override fun paused(task: BaseDownloadTask, soFarBytes: Int, totalBytes: Int) {

        }

        override fun completed(task: BaseDownloadTask) {
            /**
             * 下载成功数据回调
             */
            EventBus.getDefault()
                .post(ActionEventHolder(ActionEvent(ActionEvent.END_OF_PROGRESS, "")))
            // 打开本地文件
            val destFile = File(task.path)
            // The real path is stored before copyToTmpAndOpen opens the file.
            pdfViewerFragment._pdfInfor.realfilepath = destFile.absolutePath
            pdfViewerFragment.copyToTmpAndOpen(destFile.absolutePath)
        }

        override fun blockComplete(task: BaseDownloadTask) {
        }


        override fun progress(task: BaseDownloadTask, soFarBytes: Int, totalBytes: Int) {
            /**
             * 下载进度回调
             */
            downloadProgress.totalsize = totalBytes.toLong()
            downloadProgress.downloaded = soFarBytes.toLong()
        }


        /**
         * A failed download closes the progress dialog and shows a retry toast.
         */
        override fun error(task: BaseDownloadTask, e: Throwable) {
            EventBus.getDefault().post(ActionEventHolder(ActionEvent(ActionEvent.END_OF_PROGRESS, "")))
            Toast.makeText(getHostActivity(), "PDF获取失败，请重试", Toast.LENGTH_LONG).show()
        }

        override fun pending(task: BaseDownloadTask, soFarBytes: Int, totalBytes: Int) {}
    }
    /**
     * Used by downloadPdf: completion records the file in the cache that showpdfactivity checks,
     * then opens it.
     */
    inner class PdfCacheDownloadListener : FileDownloadListener() {
        override fun warn(task: BaseDownloadTask) {
        }

        override fun paused(task: BaseDownloadTask, soFarBytes: Int, totalBytes: Int) {
        }

        override fun completed(task: BaseDownloadTask) {
            /**
             * 下载成功数据回调
             */
            EventBus
                .getDefault()
                .post(ActionEventHolder(ActionEvent(ActionEvent.END_OF_PROGRESS, "")))
            val destFile = File(task.path)
            // The PdfInfo comes from the tag that downloadPdf sets on the task.
            val pdfInfo: PdfInfo = task.tag as PdfInfo
            var pdfPath = destFile.absolutePath

            // 设置文件路径的缓存
            var mCacheFilesPath = BoxUtil.getFileIndex(getApplicationContext())
            var mCacheFilesMes = BoxUtil.getCacheEntry(getApplicationContext(),
                "JIANZHUBOX_FILES")
            // The key is added to the index list, which is stored as JSON under
            // JIANZHUBOX_FILE_INDEX, and is mapped to the file path in the JIANZHUBOX_FILES entry;
            // showpdfactivity needs both.
            mCacheFilesPath.add(pdfInfo.filecachekey)
            var mPreference = BoxUtil.readCache(getApplicationContext())
            var fps = JSON.toJSONString(mCacheFilesPath)
            mPreference.put("JIANZHUBOX_FILE_INDEX", fps)
            BoxUtil.writeCache(getApplicationContext(),mPreference)

            mCacheFilesMes.put(pdfInfo.filecachekey,pdfPath)
            pdfInfo.filepath = pdfPath
            BoxUtil.putCacheEntry(getApplicationContext(),
                "JIANZHUBOX_FILES",mCacheFilesMes)
            // 打开本地文件
            openPdf(pdfInfo)
        }

        override fun blockComplete(task: BaseDownloadTask) {
        }


        override fun progress(task: BaseDownloadTask, soFarBytes: Int, totalBytes: Int) {
            /**
             * 下载进度回调
             */
            downloadProgress.totalsize = totalBytes.toLong()
            downloadProgress.downloaded = soFarBytes.toLong()
            // Each progress callback posts RUNING_PROGRESS, and the subscriber reads
            // downloadProgress on the UI thread.
            EventBus.getDefault().post(
                ActionEventHolder( ActionEvent(
                        ActionEvent.RUNING_PROGRESS,""
                    )))
        }


        override fun error(task: BaseDownloadTask, e: Throwable) {

            // Failure closes the progress dialog and asks the user to retry; nothing is written to
            // the cache.
            EventBus.getDefault().post(ActionEventHolder(ActionEvent(ActionEvent.END_OF_PROGRESS, "")))
            Toast.makeText(getHostActivity(), "PDF获取失败，请重试", Toast.LENGTH_LONG).show()
        }

        override fun pending(task: BaseDownloadTask, soFarBytes: Int, totalBytes: Int) {

        }
    }

    /**
     * Only existing files are shared; the isSharing flag keeps the next onRestart from reloading
     * the page.
     */
    override  public fun shareFile(file: File, mimeType: String) {
        if (file.exists()) {
            isSharing = true
            super.shareFile(file, mimeType)
        } else {
            ToastUtil.mToast.setText("分享文件不存在")
            ToastUtil.mToast.show()
        }
    }

    /**
     * Behaves the same as shareFile above but calls the base class's shareFile directly.
     */
    fun shareFileIfExists(file: File, mimeType: String) {
        if (file.exists()) {
            isSharing = true
            super.shareFile(file, mimeType)
        } else {
            ToastUtil.mToast.setText("分享文件不存在")
            ToastUtil.mToast.show()
        }
    }

    /** 分享图片，分享结束后删除 */
    fun shareImageFile(file: File?) {
        // The image is queued in tempFiles, which the REQUEST_DELETE_TEMP result empties; this
        // path does not set isSharing.
        if (file != null && file.exists()) {
            tempFiles.add(file)
            super.shareFile(file, "image/*")
        } else {
            ToastUtil.mToast.setText("分享文件不存在")
            ToastUtil.mToast.show()
        }
    }

    /**
     * 清除上次阅读记录后打开 pdf
     */
    fun openPdf(pdfInfo: PdfInfo) {
        // Dropping "filename" from the reading record lets the viewer start this file fresh; the
        // document also gets the current user id before AddFragmentTask shows the viewer.
        val _options =
            BoxUtil.getCacheEntry(
                getApplicationContext(),
                "PDF_FILE_2_READING_2507004"
            )
        _options.remove("filename")
        BoxUtil.putCacheEntry(
            getApplicationContext(),
            "PDF_FILE_2_READING_2507004",
            _options
        )
        pdfInfo.userid = BoxUtil.getUserId(getApplicationContext())
        pdfViewerFragment._pdfInfor =pdfInfo
        runOnUiThread(AddFragmentTask(this))
    }

    /** The bridge's images to share together, and how many the page sends. */
    var images2Share: MutableList<File> = ArrayList()
    var imagessize2Share = 0

    /**
     * The flag travels as the "isxieyi" extra.
     */
    fun showPrivilege(isPrivilege: Boolean) {
        startActivity(Intent(this, PrivilegeViewerActivity::class.java).putExtra("isxieyi", isPrivilege))
    }

    fun openChat(url: String) = showWeb(url)

    fun showWeb(url: String) {
        // The page URL goes in "pageurl", along with an empty PdfInfo as "params".
        startActivity(Intent(this, PopFrameActivity::class.java).putExtra("params", PdfInfo()).putExtra("pageurl", url))
    }

    fun jumpLogin() {
        startActivity(Intent(this, LoginActivity::class.java))
    }

    fun callPayAction(order: String) {
        // The order string is passed unchanged as the "params" extra.
        startActivity(Intent(this, BoxPayActivity::class.java).putExtra("params", order))
    }

    /** Opens the PDF from the cache index when it was fetched before, else downloads it. */
    fun showpdfactivity(pdfInfo: PdfInfo) {
        val cachedPath = BoxUtil.getCacheEntry(getApplicationContext(), "JIANZHUBOX_FILES").getString(pdfInfo.filecachekey)
        // The cache is used only when the key is in the index, has a stored path, and that file
        // still exists; a file removed from disk is downloaded again.
        if (BoxUtil.getFileIndex(getApplicationContext()).contains(pdfInfo.filecachekey) && cachedPath != null && File(cachedPath).isFile()) {
            pdfInfo.filepath = cachedPath
            openPdf(pdfInfo)
        } else {
            executor.execute(PdfDownloadTask(this, pdfInfo))
        }
    }

    /**
     * Each file is queued in tempFiles and offered through the FileProvider with read permission;
     * the chooser's REQUEST_DELETE_TEMP result later deletes them.
     */
    fun shareFiles(files: List<File>) {
        val uris = ArrayList<Uri>()
        for (file in files) {
            tempFiles.add(file)
            uris.add(FileProvider.getUriForFile(this, getPackageName() + ".provider", file))
        }
        val intent = Intent(Intent.ACTION_SEND_MULTIPLE).setType("image/*").putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris)
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        isSharing = true
        startActivityForResult(Intent.createChooser(intent, "分享文件"), REQUEST_DELETE_TEMP)
    }

    /** Removes the images the page sent for sharing. */
    fun trashFile(path: String) {
        // Deletes every image queued for sharing and empties the list.
        images2Share.forEach { it.delete() }
        images2Share.clear()
    }

    fun downloadPdf(pdfInfo: PdfInfo) {
        // Other downloads are paused first, so only this file's progress feeds downloadProgress;
        // START_PROGRESS then opens the dialog.
        FileDownloader.getImpl().pauseAll()
        EventBus.getDefault().post(
            ActionEventHolder(ActionEvent(ActionEvent.START_PROGRESS, ""))
        )
        val url = pdfInfo.fileurl
        val task: BaseDownloadTask = FileDownloader.getImpl().create(url)
        // The file goes to the external cache directory, named by the current time in
        // milliseconds.
        task.setPath(
            getApplicationContext().externalCacheDir?.absolutePath + File.separator + System.currentTimeMillis() + ".pdf",
            false
        )
        // Asks for up to 300 progress callbacks and a speed update at most every 400 ms.
        task.setCallbackProgressTimes(300)
        task.setMinIntervalUpdateSpeed(400)
        // The tag carries the PdfInfo to PdfCacheDownloadListener.completed.
        task.setTag(pdfInfo)
        task.setListener(PdfCacheDownloadListener())
        task.start()
    }

}
