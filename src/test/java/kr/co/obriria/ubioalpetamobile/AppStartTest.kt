/*
 * Checks the app's start: the manifest's launcher intent opens LoginActivity with auto sign-in
 * off, and the push token request MyApplication makes at start is logged when it fails, as it does
 * under Robolectric.
 */
package kr.co.obriria.ubioalpetamobile

import android.app.Activity
import android.os.Looper
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog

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
    fun pushTokenIsAskedForAtStartAndItsFailureLogged() {
        val tag = MyApplication::class.java.name
        // The token failure arrives asynchronously. The loop idles the main looper up to 100 times
        // and sleeps 50 ms only while no log exists under the tag. Once an entry has appeared, the
        // remaining rounds skip the sleep.
        repeat(100) {
            shadowOf(Looper.getMainLooper()).idle()
            if (ShadowLog.getLogsForTag(tag).isNotEmpty()) return@repeat
            Thread.sleep(50)
        }
        // Exactly one entry is expected under MyApplication's class name, with this message.
        assertEquals(listOf("Fetching FCM registration token failed"), ShadowLog.getLogsForTag(tag).map { it.msg })
    }
}
