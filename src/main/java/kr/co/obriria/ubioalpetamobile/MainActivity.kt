/*
 * Shows a web page in a WebView, loading the URL and cookie string passed in the launching intent,
 * and connects the page's JavaScript to native actions. Six bridge objects registered under
 * different names all send their postMessage JSON to handlerMessage, which parses a JSEvent and
 * acts on its event field. Camera and gallery results come back through onActivityResult and go to
 * the page as a UserImageSelected event while the loading overlay is shown. The page's
 * IMAGE_RECEIVED message hides the overlay again. The back button is passed on to the page rather
 * than closing the screen.
 */
package kr.co.obriria.ubioalpetamobile

import android.Manifest
import android.annotation.SuppressLint
import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.provider.MediaStore
import android.util.Log
import android.view.View
import android.webkit.CookieManager
import android.webkit.JavascriptInterface
import android.webkit.PermissionRequest
import android.webkit.WebChromeClient
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient

import androidx.appcompat.app.AppCompatActivity
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.core.content.FileProvider

import com.google.gson.Gson

import java.io.File
import java.io.IOException
import java.util.HashMap

import kr.co.obriria.ubioalpetamobile.models.JSEvent
import kr.co.obriria.ubioalpetamobile.utils.ImageUtil
import kr.co.obriria.ubioalpetamobile.utils.PreferenceHelper

class MainActivity : AppCompatActivity() {
    @SuppressLint("SetJavaScriptEnabled")

    var TAG = "MainActivity"
    private var URL = ""
    lateinit var cookie: String
    private lateinit var prefHelpers: PreferenceHelper
    private val mWebView: WebView by lazy { findViewById(R.id.mWebView) }
    private val cLLoading: View by lazy { findViewById(R.id.cLLoading) }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)

        URL = intent.getStringExtra("url").toString().removeSuffix("/")
        Log.d(TAG, "URL : " + URL)
        // This one string is used twice: split into CookieManager entries and sent whole as the
        // Cookie header of the first load.
        cookie = intent.getStringExtra("cookie").toString()
        Log.d(TAG, "cookie : " + cookie)

        prefHelpers = PreferenceHelper(this)

        initWebView()
    }

    override fun onResume() {
        super.onResume()
        val notiManager = getSystemService(NOTIFICATION_SERVICE) as NotificationManager
        notiManager.cancelAll()
    }

    private fun initWebView() {
        // logout builds its Intent from mContext, so initWebView must run before any page message
        // can reach handlerMessage.
        mContext = this@MainActivity
        // The clients and settings are installed before the bridges are added and before loadUrl,
        // so the first page load already uses them.
        mWebView.settingDefaultForWebView().apply {
            // The bridge name the page calls does not change the handling; only the event field in
            // the JSON does. Methods marked @JavascriptInterface run on a WebView background
            // thread, which is why handlerMessage posts UI work to mWebView.
            addJavascriptInterface(object {
                @JavascriptInterface
                fun postMessage(message: String) {
                    handlerMessage(message)
                }
            }, "userImageMessageHandler")
            addJavascriptInterface(object {
                @JavascriptInterface
                fun postMessage(message: String) {
                    handlerMessage(message)
                }
            }, "authMessageHandler")
            addJavascriptInterface(object {
                @JavascriptInterface
                fun postMessage(message: String) {
                    handlerMessage(message)
                }
            }, "appVersionMessageHandler")
            addJavascriptInterface(object {
                @JavascriptInterface
                fun postMessage(message: String) {
                    handlerMessage(message)
                }
            }, "backBtnMessageHandler")
            addJavascriptInterface(object {
                @JavascriptInterface
                fun postMessage(message: String) {
                    handlerMessage(message)
                }
            }, "conmonMessageHandler")
            addJavascriptInterface(object {
                @JavascriptInterface
                fun postMessage(message: String) {
                    handlerMessage(message)
                }
            }, "appInterface")
            setBackgroundColor(ContextCompat.getColor(this@MainActivity, R.color.colorSplash))
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            mWebView.settings.mixedContentMode = WebSettings.MIXED_CONTENT_NEVER_ALLOW
            val cookieManager = CookieManager.getInstance()
            cookieManager.setAcceptCookie(true)
            cookieManager.setAcceptThirdPartyCookies(mWebView, true)
            // Register each cookie entry separately for the page URL
            var listCookie = cookie.removeSuffix(";").split(";")
            for (i in listCookie.indices) {
                cookieManager.setCookie(URL, listCookie[i])
            }
        }
        // The header also covers devices below Lollipop, where the CookieManager block above is
        // skipped.
        var additionalHeaders = HashMap<String, String>()
        additionalHeaders.put("Cookie", cookie)
        mWebView.loadUrl(URL, additionalHeaders)
    }


    /**
     * A null message is ignored. Any exception from parsing or from a handler is caught and
     * printed, so a malformed message does not break the bridge call. An event value that matches
     * no branch does nothing.
     */
    fun handlerMessage(msgJson: String?) {
        try {
            msgJson?.let {
                var jsEvent = Gson().fromJson(msgJson, JSEvent::class.java)
                when (jsEvent.event) {
                Constants.LOGIN_SUCCESS -> {
                    // The accountInfo object is turned back into JSON so that it can be stored as
                    // a string under KEY_ACCOUNT_INFO.
                    var accountInfo = jsEvent?.let { Gson().toJson(jsEvent.accountInfo) }
                    accountInfo?.let {
                        prefHelpers.putString(Constants.KEY_ACCOUNT_INFO, accountInfo)
                    }
                    registerPushNotification()
                }
                Constants.LOGOUT -> {
                    logout()
                }
                Constants.CLOSE_APP -> {
                    finish()
                }
                Constants.CALL -> {
                    callNumber(jsEvent?.data?.phoneNumber)
                }
                Constants.GET_APP_VERSION -> {
                    setAppVersion()
                }
                Constants.REQUEST_ACCESS_CAMERA -> {
                    // If any of the three permissions is missing, the flag marks this request as
                    // coming from the page, so that onRequestPermissionsResult opens the camera
                    // once the camera permission is granted.
                    if (!checkPermission()) {
                        cameraRequested = true
                        requestPermission()
                    } else {
                        openCamera()
                    }
                }

                Constants.REQUEST_ACCESS_GALLERY -> {
                    openGallery()
                }
                Constants.IMAGE_RECEIVED -> {
                    // This is posted to the UI thread because the call arrives on the bridge
                    // thread.
                    mWebView.post { cLLoading.visibility = View.GONE }
                }

            }
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }

    }

    /**
     * This only records the logged-in flag in preferences; nothing else is registered here.
     */
    private fun registerPushNotification() {
        prefHelpers.putBoolean(Constants.IS_LOGIN, true)
    }

    /**
     * The picked image comes back in onActivityResult under REQUEST_SELECT_FILE.
     */
    private fun openGallery() {
        val intent = Intent(Intent.ACTION_PICK)
        intent.type = "image/*"
        startActivityForResult(intent, Constants.REQUEST_SELECT_FILE)
    }

    /**
     * Every stored preference is cleared, including the account info and login flag, before
     * LoginActivity starts with logout=true. This screen then finishes.
     */
    private fun logout() {
        prefHelpers.clear()
        val intent = Intent(mContext, LoginActivity::class.java)
        intent.putExtra("logout", true)
        startActivity(intent)
        finish()
    }

    /**
     * A null number does nothing. ACTION_DIAL opens the dialer with the number filled in and does
     * not place the call.
     */
    private fun callNumber(phoneNumber: String?) {
        phoneNumber?.apply {
            val intent = Intent(Intent.ACTION_DIAL)
            intent.data = Uri.parse("tel:${phoneNumber}")
            startActivity(intent)
        }
    }

    private fun setAppVersion() {
        mWebView.post {
            // This calls the page's global setAppVersion with APP_VERSION as a quoted string.
            // evaluateJavascript runs on the UI thread through post.
            mWebView.evaluateJavascript(
                "javascript:setAppVersion('${Constants.APP_VERSION}');",
                null
            )
        }
    }

    /**
     * super is not called, so the back key never closes the activity by itself. The page decides
     * what to do, for example by sending CLOSE_APP.
     */
    override fun onBackPressed() {
        mWebView.post {
            mWebView.loadUrl("javascript:window.dispatchEvent(new CustomEvent(\"BackBtnClicked\"));")
        }
    }


    inner class CustomWebViewClient : WebViewClient() {
        override fun onPageFinished(view: WebView?, url: String?) {
            super.onPageFinished(view, url)

        }

        override fun shouldInterceptRequest(
            view: WebView?,
            request: WebResourceRequest?
        ): WebResourceResponse? {

            // Returning null lets the WebView load every resource itself.
            return null
        }

    }

    inner class CustomWebChromeClient : WebChromeClient() {
        override fun onProgressChanged(view: WebView, newProgress: Int) {
            super.onProgressChanged(view, newProgress)
            // This runs each time a page reaches 100%. It hides the overlay and asks for any
            // missing permissions, but cameraRequested stays false here, so the camera does not
            // open afterwards.
            if (newProgress == 100) {
                cLLoading.visibility = View.GONE

                if (!checkPermission()) {
                    requestPermission()
                }
            }
        }

        override fun onPermissionRequest(request: PermissionRequest?) {
            // A resource request is granted in full only for the loaded page's own scheme and
            // host, and is denied for anything else.
            request ?: return
            if (isPageOrigin(request.origin)) {
                request.grant(request.resources)
            } else {
                request.deny()
            }
        }

        private fun isPageOrigin(origin: Uri?): Boolean {
            val page = Uri.parse(URL)
            return origin != null
                    && page.host != null
                    && page.scheme.equals(origin.scheme, ignoreCase = true)
                    && page.host.equals(origin.host, ignoreCase = true)
        }
    }

    /**
     * It returns the same WebView, so the caller can chain apply onto it.
     */
    private fun WebView.settingDefaultForWebView(): WebView {
        this.webViewClient = CustomWebViewClient()
        this.webChromeClient = CustomWebChromeClient()
        val webSettings = this.settings
        webSettings.setSupportZoom(true)
        webSettings.javaScriptEnabled = true
        webSettings.domStorageEnabled = true
        webSettings.builtInZoomControls = true
        webSettings.displayZoomControls = false
        webSettings.javaScriptCanOpenWindowsAutomatically = true
        webSettings.useWideViewPort = true
        webSettings.loadWithOverviewMode = true
        webSettings.allowFileAccess = true
        webSettings.allowContentAccess = true
        webSettings.mixedContentMode = WebSettings.MIXED_CONTENT_NEVER_ALLOW
        return this
    }

    /**
     * Set only by REQUEST_ACCESS_CAMERA and reset after every permission result, so only a
     * page-initiated request opens the camera.
     */
    private var cameraRequested = false
    /**
     * This is the file the camera writes into. onActivityResult reads it after a successful
     * capture.
     */
    private var mCurrentPhotoPath: String? = null
    private var uri: Uri? = null

    @Throws(IOException::class)
    private fun openCamera(): Boolean {
        // The photo file comes from ImageUtil and is shared with the camera app through
        // FileProvider as EXTRA_OUTPUT. If no file is created, it returns false without launching
        // anything, and callers ignore the result.
        var cameraIntent = Intent(MediaStore.ACTION_IMAGE_CAPTURE)

        val photoFile: File? = ImageUtil.createFile(this)
        photoFile?.let {
            mCurrentPhotoPath = it.absolutePath
            uri = FileProvider.getUriForFile(
                this, "kr.co.obriria.ubioalpetamobile", it
            );
            cameraIntent.putExtra(MediaStore.EXTRA_OUTPUT, uri)
            startActivityForResult(cameraIntent, Constants.CAMERA_REQUEST_CODE)
            return true
        }
        return false
    }

    private fun checkPermission(): Boolean {
        // It returns true only when camera, read-storage and write-storage are all granted.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA)
            == PackageManager.PERMISSION_GRANTED
            && ContextCompat.checkSelfPermission(
                this,
                Manifest.permission.READ_EXTERNAL_STORAGE
            ) == PackageManager.PERMISSION_GRANTED
            && ContextCompat.checkSelfPermission(
                this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE
            ) == PackageManager.PERMISSION_GRANTED
        ) {
            return true
        }
        return false
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // the camera the page asked for opens once its permission is granted
        if (cameraRequested && ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA)
            == PackageManager.PERMISSION_GRANTED
        ) {
            openCamera()
        }
        cameraRequested = false
    }

    private fun requestPermission() {
        // Results arrive in onRequestPermissionsResult, not onActivityResult, even though the
        // request code is the same as the camera's.
        ActivityCompat.requestPermissions(
            this,
            arrayOf(
                Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.CAMERA,
                Manifest.permission.WRITE_EXTERNAL_STORAGE
            ), Constants.CAMERA_REQUEST_CODE
        )

    }

    lateinit var mContext: Context
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        when (requestCode) {
            Constants.CAMERA_REQUEST_CODE -> {
                if (resultCode == RESULT_OK) {
                    // On success, the string that ImageUtil builds from the captured file is sent
                    // to the page. On cancel or failure, the path and uri are cleared.
                    ImageUtil.openFileCapture(mCurrentPhotoPath).let {
                        putImage(it)
                    }
                } else {
                    mCurrentPhotoPath = ""
                    uri = null
                }
            }
            Constants.REQUEST_SELECT_FILE -> {
                // With a picked URI, the image is converted, sent and the method returns early. A
                // missing URI falls through to clear the path and uri.
                if (data != null && data.data != null) {
                    data.data?.apply {
                        uri = this
                        ImageUtil.openFileGallery(this@MainActivity, this).let {
                            putImage(it)
                        }
                        return
                    }
                }

                mCurrentPhotoPath = ""
                uri = null
            }
        }
    }

    private fun putImage(imageBase64String: String) {
        // The overlay stays visible until the page sends IMAGE_RECEIVED. The image string is
        // placed inside double quotes in the script that dispatches the event.
        mWebView.post {
            cLLoading.visibility = View.VISIBLE
            mWebView.loadUrl("javascript:window.dispatchEvent(new CustomEvent(\"UserImageSelected\", {detail: {image: \"$imageBase64String\"}}));")
        }
    }

}
