/*
 * Robolectric tests for the app-wide services: the push handler in MyFirebaseMessagingService, its
 * token callback, the AddCookiesInterceptor and ReceivedCookiesInterceptor pair, and the notice
 * dialog from Utils.showPopup. Push tests create a fresh service per message and read what it
 * posted from the shadow NotificationManager. Whether the service posts at all depends on the
 * IS_LOGIN flag in preferences. The two interceptors share state only through
 * MyApplication.prefs.cookie: one fills the stored set from responses, the other adds it to
 * requests. That is why the cookie test runs them in that order.
 */
package kr.co.obriria.ubioalpetamobile

import android.app.AlertDialog
import android.app.Notification
import android.app.NotificationManager
import android.content.Context
import android.os.Bundle
import android.view.Gravity
import android.widget.TextView
import com.google.firebase.messaging.RemoteMessage
import kr.co.obriria.ubioalpetamobile.fcm.MyFirebaseMessagingService
import kr.co.obriria.ubioalpetamobile.utils.PreferenceHelper
import kr.co.obriria.ubioalpetamobile.utils.Utils
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowLog

@RunWith(RobolectricTestRunner::class)
class AppServicesTest {
    private val app = RuntimeEnvironment.getApplication()
    /**
     * The shadow keeps every notification posted during the test, so later assertions can see what
     * each push left behind.
     */
    private val notifications = shadowOf(app.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager)

    /**
     * Builds the bundle a RemoteMessage is constructed from, with title and body under the gcm.n.*
     * keys. The title key is omitted when null, so the app-name fallback can be exercised.
     */
    private fun push(title: String?, body: String) {
        val data = Bundle().apply {
            putString("gcm.n.e", "1")
            title?.let { putString("gcm.n.title", it) }
            putString("gcm.n.body", body)
        }
        // Calls onMessageReceived directly on a newly created service instance, with no Firebase
        // delivery involved.
        Robolectric.buildService(MyFirebaseMessagingService::class.java).create().get()
            .onMessageReceived(RemoteMessage(data))
    }

    @Test
    fun pushShowsNotificationOpeningPortalOnlyWhileSignedIn() {
        // With IS_LOGIN never set, the push must post nothing.
        push("공지", "signed out")
        assertEquals(0, notifications.allNotifications.size)

        // A separate PreferenceHelper on the application context is enough to flip the flag, so
        // the service must read the same preference store.
        PreferenceHelper(app).putBoolean(Constants.IS_LOGIN, true)
        push("공지", "본문")
        val shown = notifications.allNotifications.single()
        assertEquals("공지", shown.extras.getString(Notification.EXTRA_TITLE))
        assertEquals("본문", shown.extras.getString(Notification.EXTRA_TEXT))
        assertEquals(app.getString(R.string.default_notification_channel_id), shown.channelId)
        // Tapping the notification must open MainActivity; the shadow exposes the intent wrapped
        // in the PendingIntent.
        assertEquals(MainActivity::class.java.name, shadowOf(shown.contentIntent).savedIntent.component!!.className)

        // single() still passes after a second push, so the untitled notification replaced the
        // first rather than adding another. Its title falls back to app_name.
        push(null, "no title")
        assertEquals(app.getString(R.string.app_name),
            notifications.allNotifications.single().extras.getString(Notification.EXTRA_TITLE))
    }

    @Test
    fun newPushTokenIsLogged() {
        Robolectric.buildService(MyFirebaseMessagingService::class.java).create().get().onNewToken("token-1")
        // The token must appear verbatim in a log line under the MyFirebaseMsgService tag.
        assertTrue(ShadowLog.getLogsForTag("MyFirebaseMsgService").any { it.msg == "Refreshed token: token-1" })
    }

    @Test
    fun cookieInterceptorsStoreSetCookiesAndSendThemBack() {
        val server = MockWebServer()
        // Three responses are queued and consumed in order by the three calls below. Only the
        // second carries two Set-Cookie headers, one with a Path attribute.
        server.enqueue(MockResponse())
        server.enqueue(MockResponse().addHeader("Set-Cookie", "a=1; Path=/").addHeader("Set-Cookie", "b=2"))
        server.enqueue(MockResponse())
        server.start()
        OkHttpClient.Builder().addInterceptor(AddCookiesInterceptor()).build()
            .newCall(Request.Builder().url(server.url("/")).build()).execute().close()
        // This relies on each Robolectric test starting with empty preferences: with no stored
        // cookies, AddCookiesInterceptor sends no Cookie header.
        assertEquals(0, server.takeRequest().headers.values("Cookie").size)

        OkHttpClient.Builder().addInterceptor(ReceivedCookiesInterceptor()).build()
            .newCall(Request.Builder().url(server.url("/")).build()).execute().close()
        // Whole Set-Cookie values are stored as a set, attributes such as Path=/ included.
        assertEquals(setOf("a=1; Path=/", "b=2"), MyApplication.prefs.cookie)

        OkHttpClient.Builder().addInterceptor(AddCookiesInterceptor()).build()
            .newCall(Request.Builder().url(server.url("/")).header("User-Agent", "browser").build()).execute().close()
        // Discards the request made by the ReceivedCookiesInterceptor call, so the next
        // takeRequest returns the third request.
        server.takeRequest()
        val sent = server.takeRequest().headers
        // Each stored value goes out as its own Cookie header. Their order is not checked, hence
        // toSet.
        assertEquals(setOf("a=1; Path=/", "b=2"), sent.values("Cookie").toSet())
        // The request asked for User-Agent "browser" but exactly one value, "Android", arrived, so
        // the interceptor replaces the header rather than adding to it.
        assertEquals(listOf("Android"), sent.values("User-Agent"))
        server.shutdown()
    }

    @Test
    fun noticeDialogCentresItsMessageAndStaysOnOutsideTouch() {
        // LoginActivity is used only as a started host for the dialog.
        val activity = Robolectric.buildActivity(LoginActivity::class.java).setup().get()
        Utils.showPopup(activity, "공지입니다")

        val dialog = ShadowAlertDialog.getLatestAlertDialog()
        val message = dialog.findViewById<TextView>(android.R.id.message)
        assertEquals("공지입니다", message.text.toString())
        assertEquals(Gravity.CENTER, message.gravity)
        assertEquals(app.getString(R.string.confirm), dialog.getButton(AlertDialog.BUTTON_POSITIVE).text.toString())
        assertTrue(dialog.isShowing)
        // The dialog must not close when the user touches outside it.
        assertFalse(shadowOf(dialog).isCancelableOnTouchOutside)
    }
}
