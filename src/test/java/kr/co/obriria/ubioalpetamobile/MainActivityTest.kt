/*
 * Robolectric tests of MainActivity, the WebView screen opened with the portal url and session
 * cookie. Each test instance builds the activity with those extras and runs it to resumed. post
 * plays the page by calling postMessage on the named JavaScript bridge objects. The activity's
 * replies are read back from the WebView shadow's last loaded URL or evaluated script. Camera and
 * gallery tests answer the activity's startActivityForResult intents through answer(), then decode
 * the base64 image from the UserImageSelected script with sentImage. NATIVE graphics mode gives
 * real bitmap pixels, which the JPEG and orientation checks need.
 */
package kr.co.obriria.ubioalpetamobile

import android.Manifest
import android.app.Activity
import android.app.Notification
import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.media.ExifInterface
import android.net.Uri
import android.os.Environment
import android.os.Looper
import android.provider.MediaStore
import android.util.Base64
import android.view.View
import android.webkit.CookieManager
import android.webkit.PermissionRequest
import android.webkit.WebSettings
import android.webkit.WebView
import java.io.File
import java.time.Duration
import kr.co.obriria.ubioalpetamobile.utils.ImageUtil
import kr.co.obriria.ubioalpetamobile.utils.PreferenceHelper
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowActivity

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class MainActivityTest {
    private val url = "http://localhost:8080/v1/m"
    private val cookie = "SESSION=abc;vm_SESSION=abc;"
    /**
     * setup() runs the lifecycle through resume, so the page load and bridge registration have
     * already happened when each test starts.
     */
    private val controller: ActivityController<MainActivity> = Robolectric.buildActivity(
        MainActivity::class.java,
        Intent(RuntimeEnvironment.getApplication(), MainActivity::class.java)
            .putExtra("url", url).putExtra("cookie", cookie)
    ).setup()
    private val activity = controller.get()
    private val webView = activity.findViewById<WebView>(R.id.mWebView)
    private val prefs = PreferenceHelper(activity)

    /** Posts a message to a bridge the way the page does, from the WebView's own thread. */
    private fun post(message: String, bridge: String = "conmonMessageHandler") {
        // The bridge object's class is unknown to the test, so postMessage(String) is found and
        // called by reflection.
        val handler = shadowOf(webView).getJavascriptInterface(bridge)
        val thread = Thread { handler.javaClass.getMethod("postMessage", String::class.java).invoke(handler, message) }
        thread.start()
        // join waits for the bridge call to finish. Idling the main looper then runs any work it
        // posted there, which the assertions depend on.
        thread.join()
        shadowOf(Looper.getMainLooper()).idle()
    }

    /** A photo with a red top half, tagged with the given orientation. */
    private fun jpeg(width: Int, height: Int, file: File, orientation: Int = ExifInterface.ORIENTATION_NORMAL): File {
        val photo = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)
        // Only the top half is painted. The lower half stays unpainted and fails isRed after JPEG
        // encoding, so the red half shows which way the image was turned.
        Canvas(photo).drawRect(0f, 0f, width.toFloat(), height / 2f, Paint().apply { color = Color.RED })
        file.outputStream().use { photo.compress(Bitmap.CompressFormat.JPEG, 90, it) }
        // The EXIF tag is written into the file after compression, rewriting it in place.
        ExifInterface(file.path).apply {
            setAttribute(ExifInterface.TAG_ORIENTATION, orientation.toString())
            saveAttributes()
        }
        return file
    }

    private fun answer(started: ShadowActivity.IntentForResult, resultCode: Int, data: Intent? = null) {
        // Delivers the result for exactly the intent the activity started, so its request code is
        // matched.
        shadowOf(activity).receiveResult(started.intent, resultCode, data)
        shadowOf(Looper.getMainLooper()).idle()
    }

    /** The image the page got in its UserImageSelected event, or null. */
    private fun sentImage(): Bitmap? {
        val script = shadowOf(webView).lastLoadedUrl
        // Takes the quoted base64 text after image: in the last loaded script. If the last load
        // was anything else, the result is null.
        val image = Regex("UserImageSelected\", \\{detail: \\{image: \"([^\"]*)\"").find(script)?.groupValues?.get(1)
            ?: return null
        val bytes = Base64.decode(image, Base64.DEFAULT)
        return BitmapFactory.decodeByteArray(bytes, 0, bytes.size)
    }

    @Test
    fun pageLoadsWithSessionCookiesAndHidesLoadingWhenDone() {
        assertEquals(url, shadowOf(webView).lastLoadedUrl)
        // The cookie is sent as a request header on the first load and also stored in
        // CookieManager for the URL.
        assertEquals(cookie, shadowOf(webView).lastAdditionalHttpHeaders["Cookie"])
        assertEquals(WebSettings.MIXED_CONTENT_NEVER_ALLOW, webView.settings.mixedContentMode)
        val stored = CookieManager.getInstance().getCookie(url)
        assertTrue(stored.contains("SESSION=abc") && stored.contains("vm_SESSION=abc"))

        val loading = activity.findViewById<View>(R.id.cLLoading)
        assertEquals(View.VISIBLE, loading.visibility)
        // The loading overlay stays visible until progress reaches 100.
        shadowOf(webView).webChromeClient!!.onProgressChanged(webView, 100)
        assertEquals(View.GONE, loading.visibility)
    }

    @Test
    fun loginSuccessStoresAccountAndLogoutClearsItAndReturnsToSignIn() {
        post("""{"event":"LOGIN_SUCCESS","accountInfo":{"Name":"홍길동"}}""", "authMessageHandler")
        // accountInfo is stored as its JSON text, and IS_LOGIN is set.
        assertEquals("""{"Name":"홍길동"}""", prefs.getString(Constants.KEY_ACCOUNT_INFO))
        assertTrue(prefs.getBoolean(Constants.IS_LOGIN))

        post("""{"event":"LOGOUT"}""", "authMessageHandler")
        // LOGOUT empties the account info, clears IS_LOGIN, and finishes into LoginActivity with
        // logout=true. LoginActivityTest shows that extra stops automatic sign-in.
        assertEquals("", prefs.getString(Constants.KEY_ACCOUNT_INFO))
        assertFalse(prefs.getBoolean(Constants.IS_LOGIN))
        val next = shadowOf(activity).nextStartedActivity
        assertEquals(LoginActivity::class.java.name, next.component!!.className)
        assertTrue(next.getBooleanExtra("logout", false))
        assertTrue(activity.isFinishing)
    }

    @Test
    fun pageMessagesCallCloseAnswerVersionAndHideLoading() {
        post("""{"event":"CALL","data":{"phoneNumber":"0212345678"}}""")
        val dial = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_DIAL, dial.action)
        // CALL opens the dialer with the number rather than placing the call.
        assertEquals(Uri.parse("tel:0212345678"), dial.data)

        post("""{"event":"GET_APP_VERSION"}""", "appVersionMessageHandler")
        // The version is pushed back to the page by evaluating setAppVersion.
        assertEquals("javascript:setAppVersion('1.0.1');", shadowOf(webView).lastEvaluatedJavascript)

        post("""{"event":"IMAGE_RECEIVED"}""", "userImageMessageHandler")
        // Advances the looper clock 100 ms so any delayed hide of the overlay has run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
        val loading = activity.findViewById<View>(R.id.cLLoading)
        assertEquals(View.GONE, loading.visibility)
        assertFalse(activity.window.decorView.isLayoutRequested)

        // A message that is not JSON must be ignored without finishing the screen.
        post("not json", "appInterface")
        assertFalse(activity.isFinishing)
        post("""{"event":"CLOSE_APP"}""", "appInterface")
        assertTrue(activity.isFinishing)
    }

    private fun requestCamera(): ShadowActivity.IntentForResult {
        // Assumes the camera permissions are already granted, so the capture intent starts
        // directly.
        post("""{"event":"REQUEST_ACCESS_CAMERA"}""", "userImageMessageHandler")
        return startedCamera()
    }

    private fun startedCamera(): ShadowActivity.IntentForResult {
        val started = shadowOf(activity).nextStartedActivityForResult
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, started.intent.action)
        // The permission request and the capture share request code 113.
        assertEquals(113, started.requestCode)
        return started
    }

    @Test
    fun cameraOpensOnceAllowedAndItsPhotoIsTurnedScaledAndSentToThePage() {
        post("""{"event":"REQUEST_ACCESS_CAMERA"}""", "userImageMessageHandler")
        // Without permissions, the first request opens only the permission prompt, which
        // Robolectric records as a started activity; no camera intent follows it.
        assertEquals("android.content.pm.action.REQUEST_PERMISSIONS", shadowOf(activity).nextStartedActivityForResult.intent.action)
        assertNull(shadowOf(activity).peekNextStartedActivityForResult())
        val allowed = arrayOf(Manifest.permission.CAMERA, Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE)
        shadowOf(activity.application).grantPermissions(*allowed)
        // An IntArray of zeros means every permission is PERMISSION_GRANTED, which lets the
        // activity go on to the camera.
        activity.onRequestPermissionsResult(113, allowed, IntArray(allowed.size))
        answer(startedCamera(), Activity.RESULT_CANCELED)
        // A cancelled capture sends nothing to the page.
        assertNull(sentImage())

        val started = requestCamera()
        // The capture target is a content URI under the package name's authority, backed by a file
        // in external Pictures that exists before the camera writes to it.
        val output = started.intent.getParcelableExtra<Uri>(MediaStore.EXTRA_OUTPUT)!!
        assertEquals("content", output.scheme)
        assertEquals("kr.co.obriria.ubioalpetamobile", output.authority)
        val photo = File(activity.getExternalFilesDir(Environment.DIRECTORY_PICTURES), output.lastPathSegment!!)
        assertTrue(photo.exists())

        // Plays the camera by writing a 2048x1024 photo tagged ROTATE_90. Turned, it is 1024x2048;
        // scaled to 512 wide, that gives 512x1024.
        jpeg(2048, 1024, photo, ExifInterface.ORIENTATION_ROTATE_90)
        answer(started, Activity.RESULT_OK)
        val image = sentImage()!!
        assertEquals(512, image.width)
        assertEquals(1024, image.height)
        // The overlay is shown again while the page handles the image, until it posts
        // IMAGE_RECEIVED.
        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.cLLoading).visibility)
    }

    @Test
    fun photosAreTurnedByTheirTagAndUnreadableOnesGiveNoImage() {
        fun turned(width: Int, height: Int, orientation: Int) =
            ImageUtil.orientation(jpeg(width, height, File(activity.cacheDir, "tagged.jpg"), orientation).path)!!
        fun isRed(pixel: Int) = Color.red(pixel) > Color.blue(pixel)

        val upsideDown = turned(40, 20, ExifInterface.ORIENTATION_ROTATE_180)
        // Turned 180 degrees, the red half of a 40x20 image moves from the top rows to the bottom.
        assertTrue(!isRed(upsideDown.getPixel(20, 2)) && isRed(upsideDown.getPixel(20, 17)))
        val left = turned(20, 40, ExifInterface.ORIENTATION_ROTATE_270)
        // A 20x40 portrait tagged ROTATE_270 becomes 40x20 with its red half on the left, and
        // ROTATE_90 puts it on the right.
        assertTrue(left.width == 40 && isRed(left.getPixel(2, 10)) && !isRed(left.getPixel(37, 10)))
        val right = turned(20, 40, ExifInterface.ORIENTATION_ROTATE_90)
        assertTrue(right.width == 40 && !isRed(right.getPixel(2, 10)) && isRed(right.getPixel(37, 10)))

        // An empty file cannot be decoded and gives null rather than throwing.
        assertNull(ImageUtil.orientation(File.createTempFile("empty", ".jpg", activity.cacheDir).path))
    }

    @Test
    fun galleryImageIsScaledTo512AndSentToThePage() {
        post("""{"event":"REQUEST_ACCESS_GALLERY"}""", "userImageMessageHandler")
        val started = shadowOf(activity).nextStartedActivityForResult
        assertEquals(Intent.ACTION_PICK, started.intent.action)
        assertEquals("image/*", started.intent.type)
        // The gallery uses request code 13, unlike the camera's 113.
        assertEquals(13, started.requestCode)

        answer(started, Activity.RESULT_CANCELED)
        assertNull(sentImage())

        val picked = jpeg(1024, 768, File(activity.cacheDir, "picked.jpg"))
        // 1024x768 with a normal tag is scaled to 512 wide, keeping the aspect ratio: 512x384.
        answer(started, Activity.RESULT_OK, Intent().setData(Uri.fromFile(picked)))
        val image = sentImage()!!
        assertEquals(512, image.width)
        assertEquals(384, image.height)
    }

    @Test
    fun backButtonIsSentToThePage() {
        @Suppress("DEPRECATION") activity.onBackPressed()
        shadowOf(Looper.getMainLooper()).idle()
        // Back is handed to the page as a BackBtnClicked event, and the activity stays open.
        assertEquals("javascript:window.dispatchEvent(new CustomEvent(\"BackBtnClicked\"));", shadowOf(webView).lastLoadedUrl)
        assertFalse(activity.isFinishing)
    }

    @Test
    fun permissionRequestsAreGrantedToThePageOriginOnly() {
        // Records whether the chrome client granted or denied, since PermissionRequest itself
        // keeps no result.
        class Request(private val from: String) : PermissionRequest() {
            var granted: Array<String>? = null
            var denied = false
            override fun getOrigin(): Uri = Uri.parse(from)
            override fun getResources() = arrayOf(RESOURCE_VIDEO_CAPTURE)
            override fun grant(resources: Array<String>) { granted = resources }
            override fun deny() { denied = true }
        }
        val client = shadowOf(webView).webChromeClient!!
        // This origin matches the loaded URL's scheme, host and port. The other origin does not,
        // and gets deny() with nothing granted.
        val own = Request("http://localhost:8080/")
        val other = Request("https://elsewhere.test/")
        client.onPermissionRequest(own)
        client.onPermissionRequest(other)

        assertTrue(own.granted!!.contentEquals(arrayOf(PermissionRequest.RESOURCE_VIDEO_CAPTURE)))
        assertTrue(other.denied && other.granted == null)
    }

    @Test
    fun notificationsAreClearedWhenTheScreenComesToTheFront() {
        val manager = activity.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        // Pausing first means the notification is posted while the screen is in the background;
        // resuming must clear it.
        controller.pause()
        manager.notify(1, Notification.Builder(activity, "c").setSmallIcon(R.drawable.ic_notification).build())
        assertEquals(1, shadowOf(manager).allNotifications.size)
        controller.resume()
        assertEquals(0, shadowOf(manager).allNotifications.size)
    }
}
