/*
 * Hosts an AgentWeb WebView in this fragment's layout and passes document operations into page
 * JavaScript. onCreateView builds the AgentWeb with a FileChooserClient and a BoxWebViewClient,
 * sets WebSettings and exposes AndroidInterfaceForJS to scripts. handleOperation uses the lateinit
 * agentWeb, so it may only run after the view has been created. The collect, image-save and
 * VIP-tip calls post their page answers as new DocOperationHolder events on the default EventBus.
 * FileChooserClient handles page file inputs: it stores the callback on MainActivity, then opens
 * CameraActivity or a document picker, or cancels with null when a permission is missing.
 */
package app.browser

import android.Manifest
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager.PERMISSION_GRANTED
import android.net.Uri
import android.os.Bundle
import android.os.Process
import android.provider.MediaStore
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import android.webkit.WebSettings
import android.webkit.WebView
import android.widget.FrameLayout
import android.widget.LinearLayout
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.core.content.PermissionChecker
import androidx.fragment.app.Fragment
import app.doc.event.DocOperation
import app.doc.event.DocOperationHolder
import app.jsbridge.BoxWebViewClient
import com.ixlano.www.MainActivity
import com.ixlano.www.R
import com.ixlano.www.activity.CameraActivity
import com.ixlano.www.utils.AndroidInterfaceForJS
import com.ixlano.www.utils.PermissionHandler
import com.ixlano.www.utils.ToastUtil
import com.just.agentweb.AgentWeb
import org.greenrobot.eventbus.EventBus

class WebFragment: Fragment()
{
    /**
     * Assigned only in onCreateView. Reading it earlier, for example from handleOperation, throws
     * UninitializedPropertyAccessException.
     */
    lateinit var agentWeb :AgentWeb
    lateinit var mainActivity:MainActivity
    lateinit var webContainer:FrameLayout

    override fun onCreate(savedInstanceState: Bundle?)
    {
        super.onCreate(savedInstanceState)
        arguments?.let {
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // The cast throws if the fragment is attached to any activity other than MainActivity.
        mainActivity= activity as MainActivity
        val view = inflater.inflate(
            R.layout.fragment_web, container,false)
        webContainer=view.findViewById(R.id.webview_linearlayout)

        Log.i("BoxWebview","initWebview"+"")

        // Attaches the web view to webContainer at full size, since -1 is MATCH_PARENT for both
        // width and height. It also adds the default progress indicator and the two clients.
        agentWeb = AgentWeb.with(this)
            .setAgentWebParent(webContainer, LinearLayout.LayoutParams(-1, -1))
            .useDefaultIndicator()
            .setWebChromeClient(FileChooserClient(mainActivity)).setWebViewClient(
            BoxWebViewClient(mainActivity)
            )
            .createAgentWeb()
            .ready()
            .go(null)


            // These settings are applied to the WebSettings of the view that AgentWeb has just
            // created. A textZoom of 100 renders text at 100 percent. Wide viewport together with
            // overview mode lets pages that declare a viewport fit the screen width.
            agentWeb.agentWebSettings.webSettings.domStorageEnabled = true
            agentWeb.agentWebSettings.webSettings.textZoom = 100
            agentWeb.agentWebSettings.webSettings.useWideViewPort = true
            agentWeb.agentWebSettings.webSettings.loadWithOverviewMode = true


                agentWeb.agentWebSettings.webSettings.mediaPlaybackRequiresUserGesture = false
                // Under this mode, a page loaded over HTTPS does not load HTTP subresources.
                agentWeb.agentWebSettings.webSettings.mixedContentMode = WebSettings.MIXED_CONTENT_NEVER_ALLOW
                agentWeb.agentWebSettings.webSettings.defaultTextEncodingName = "UTF-8"
                agentWeb.agentWebSettings.webSettings.allowFileAccess = true
                agentWeb.agentWebSettings.webSettings.allowContentAccess = true
                // Together with the next line, this lets pages loaded from file URLs read other
                // file URLs and, with universal access, content from any origin.
                agentWeb.agentWebSettings.webSettings.allowFileAccessFromFileURLs = true
                agentWeb.agentWebSettings.webSettings.setAllowUniversalAccessFromFileURLs(true)
                // Every load goes to the network and none is served from the cache.
                agentWeb.agentWebSettings.webSettings.cacheMode = WebSettings.LOAD_NO_CACHE
                agentWeb.agentWebSettings.webSettings.setLoadsImagesAutomatically(true)
                agentWeb.agentWebSettings.webSettings.javaScriptEnabled = true

        // Page scripts reach AndroidInterfaceForJS under the name "android". The interface gets
        // the AgentWeb, the application context and the activity.
        agentWeb.jsInterfaceHolder.addJavaObject("android", AndroidInterfaceForJS(agentWeb, mainActivity.applicationContext, mainActivity))

        agentWeb.webCreator.webParentLayout.setFitsSystemWindows(true)
        agentWeb.webCreator.webParentLayout.setBackgroundResource(android.R.color.transparent)
        // This call replaces the transparent resource set on the line before, so clearColor is the
        // background that shows.
        agentWeb.webCreator.webParentLayout.setBackgroundColor(resources.getColor(R.color.clearColor, null))

        return view
    }
    /**
     * Maps an operation type to a page JavaScript function and calls it with opData.
     * collect_changed, save_pz and show_viptip receive the answer callback. save_sendlog does not,
     * and any other type is ignored.
     */
    fun handleOperation(operation :DocOperation?)
    {
        // The page's answer comes back as the operation's callback (its code plus 50)
        val answer = ValueCallback<String> { EventBus.getDefault().post(DocOperationHolder(DocOperation(operation!!.opType + 50, it))) }
        // A null operation matches none of the branches, so no JavaScript runs. The answer lambda,
        // which dereferences operation, is then never invoked.
        if (operation?.opType == DocOperation.TYPE_OF_COLLECT) {
            agentWeb.jsAccessEntrace.quickCallJs(
                "collect_changed", answer,
                operation?.opData
            )
        } else if (operation?.opType == DocOperation.TYPE_OF_SAVE_SEND_LOG) {
            // No answer callback is passed here, so no DocOperationHolder event is posted for this
            // type.
            agentWeb.jsAccessEntrace.quickCallJs(
                "save_sendlog",
                operation?.opData
            )
        } else if (operation?.opType == DocOperation.TYPE_OF_SAVEIMAGE) {
            agentWeb.jsAccessEntrace.quickCallJs(
                "save_pz", answer,
                operation?.opData
            )
        } else if (operation?.opType == DocOperation.TYPE_OF_VIP_TIP) {
            agentWeb.jsAccessEntrace.quickCallJs(
                "show_viptip", answer,
                operation?.opData
            )
        }
    }
    /**
     * The context must be a MainActivity, because the constructor casts it and throws
     * ClassCastException otherwise.
     */
    class FileChooserClient(clientContext: Context): com.just.agentweb.WebChromeClient() {
        var activity= clientContext as MainActivity;

        override fun onShowFileChooser(webView: WebView?, filePathCallback: ValueCallback<Array<Uri>>?, fileChooserParams: WebChromeClient.FileChooserParams?): Boolean {
            // The callback is stored on the activity, where the results of the activities started
            // below arrive. Each cancel path hands it null and clears the field, which tells
            // WebView the choice was cancelled.
            activity.filePathCallback=filePathCallback

            // Missing params or accept types give an empty array, which takes the picker branch.
            var acceptTypes: Array<String> = fileChooserParams?.acceptTypes?: arrayOf()
            if (acceptTypes.size>0 && acceptTypes[0].startsWith("image/*")) {
                // Camera, write-storage and location permissions must all be granted already. The
                // first one missing shows its toast, cancels the chooser and returns true, so the
                // code after these checks runs only when all three pass.
                if (!PermissionHandler.hasPermission(activity, Manifest.permission.CAMERA)) {
                    ToastUtil.mToast.setText("请设置相机权限后再使用")
                    ToastUtil.mToast.show()
                    activity.filePathCallback?.onReceiveValue(null)
                    activity.filePathCallback = null
                    return true
                }

                if (!PermissionHandler.hasPermission(activity, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                    ToastUtil.mToast.setText("请设置读取存储权限后再使用")
                    ToastUtil.mToast.show()
                    activity.filePathCallback?.onReceiveValue(null)
                    activity.filePathCallback = null
                    return true
                }

                if (!PermissionHandler.hasLocationPermission(activity)) {
                    ToastUtil.mToast.setText("请设置允许获取地理位置后再使用")
                    ToastUtil.mToast.show()
                    activity.filePathCallback?.onReceiveValue(null)
                    activity.filePathCallback = null
                    return true
                }

                val hostActivity =activity.getHostActivity()
                //申请缺少的权限并打开拍照页面
                hostActivity.checkPermission(Manifest.permission.READ_EXTERNAL_STORAGE,Process.myPid(), Process.myUid())
                // Collects the permissions ContextCompat still reports as denied. Storage read and
                // write are added as a pair, and fine and coarse location as a pair, if either one
                // of the pair is denied.
                var missingPermissions= arrayOf<String>()
                if ((ContextCompat.checkSelfPermission(
                        hostActivity, Manifest.permission.READ_EXTERNAL_STORAGE
                    ) != PERMISSION_GRANTED ||
                            ContextCompat.checkSelfPermission(
                                hostActivity, Manifest.permission.WRITE_EXTERNAL_STORAGE
                            ) != PERMISSION_GRANTED)
                ) {
                    missingPermissions=missingPermissions.plus(Manifest.permission.READ_EXTERNAL_STORAGE)
                    missingPermissions=missingPermissions.plus(Manifest.permission.WRITE_EXTERNAL_STORAGE)
                }
                if ((ContextCompat.checkSelfPermission(
                        hostActivity, Manifest.permission.CAMERA
                    ) != PERMISSION_GRANTED)
                ) {
                    missingPermissions=missingPermissions.plus(Manifest.permission.CAMERA)
                }
                if ((ContextCompat.checkSelfPermission(
                        hostActivity, Manifest.permission.ACCESS_FINE_LOCATION
                    ) != PERMISSION_GRANTED || ContextCompat.checkSelfPermission(
                        hostActivity, Manifest.permission.ACCESS_COARSE_LOCATION
                    ) != PERMISSION_GRANTED)
                ) {
                    missingPermissions=missingPermissions.plus(Manifest.permission.ACCESS_FINE_LOCATION)
                    missingPermissions=missingPermissions.plus(Manifest.permission.ACCESS_COARSE_LOCATION)
                }
                // The request uses code 0 and does not wait for the user's answer. The camera
                // screen is started right after it either way.
                if (missingPermissions.size > 0) {
                    ActivityCompat.requestPermissions(hostActivity, missingPermissions, 0)
                }
                // The result goes to MainActivity under its REQUEST_FILE_CHOOSER code, with
                // filePathCallback still stored for it.
                activity.startActivityForResult(Intent(activity.getHostActivity(), CameraActivity::class.java), activity.REQUEST_FILE_CHOOSER);
            } else {
                // Non-image inputs need only read storage. The loop adds it to deniedPermissions
                // if PermissionChecker reports it as not granted.
                var wantedPermissions= arrayOf<String>(Manifest.permission.READ_EXTERNAL_STORAGE)
                var deniedPermissions= mutableListOf<String>()
                val hostActivity =activity.getHostActivity()
                for (item in wantedPermissions) {
                    if (PermissionChecker.checkSelfPermission(hostActivity,item) != PERMISSION_GRANTED) {
                        deniedPermissions.add(item)
                    }
                }

                val permissions:Array<String> = deniedPermissions.toTypedArray()
                if (permissions.size > 0) {
                    // After asking with code 1, the chooser is cancelled rather than opened, so
                    // the user has to open it again once permission is granted.
                    ActivityCompat.requestPermissions(hostActivity, permissions, 1)
                }
                if (permissions.size == 0) {
                    val intent = Intent()
                    intent.setAction(Intent.ACTION_OPEN_DOCUMENT)
                    // Opens the system document picker for openable images and allows several to
                    // be chosen. The result returns to MainActivity under REQUEST_CLIP_CHOOSER.
                    intent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true)
                    intent.addCategory(Intent.CATEGORY_OPENABLE)
                    intent.setDataAndType(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "image/*")
                    activity.startActivityForResult(intent, activity.REQUEST_CLIP_CHOOSER)
                } else {
                    // Sends null so the page's file input is released. The null check keeps a
                    // second cancel from running if the field was already cleared.
                    if (activity.filePathCallback !== null) {
                        activity.filePathCallback?.onReceiveValue(null)
                        activity.filePathCallback=null
                    }
                }

            }
            // Every path returns true. This tells WebView that this client has taken the request
            // and that filePathCallback will be answered, whether by a result or by the null sent
            // above.
            return true
        }




    }
}
