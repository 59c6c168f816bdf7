package kr.co.obriria.ubioalpetamobile

import android.app.Activity
import android.content.Intent
import android.webkit.WebView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class AppStartTest {
    @Test
    fun launcherIntentOpensSignInScreen() {
        val app = RuntimeEnvironment.getApplication()
        assertTrue(app is MyApplication)
        val launch = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
        @Suppress("UNCHECKED_CAST")
        val screen = Class.forName(launch.component!!.className) as Class<Activity>
        val activity = Robolectric.buildActivity(screen, launch).setup().get()

        assertTrue(activity is LoginActivity)
        assertTrue(activity.findViewById<android.view.View>(R.id.btnLogin).isShown)
        assertEquals(false, MyApplication.prefs.isLoginAuto)
    }

    @Test
    fun portalScreenLoadsItsUrl() {
        val intent = Intent(RuntimeEnvironment.getApplication(), MainActivity::class.java)
            .putExtra("url", "http://127.0.0.1:8080/v1/m")
            .putExtra("cookie", "")
        val activity = Robolectric.buildActivity(MainActivity::class.java, intent).setup().get()

        val webView = activity.findViewById<WebView>(R.id.mWebView)
        assertEquals("http://127.0.0.1:8080/v1/m", shadowOf(webView).lastLoadedUrl)
    }
}
