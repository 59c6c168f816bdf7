// The start: runs the app in Robolectric, which stands in for the phone, from the manifest's
// launcher intent, with LoginActivity.amazonUrl pointed at LicenceServerStub on this machine; types
// the customer ID, user ID and password given as -Dcustomer, -Duser and -Dpassword, taps Login and
// prints what the screen then shows. `mvn test` alone does not run it (see the README).
package stubs

import android.app.Activity
import android.os.Looper
import android.view.View
import android.widget.EditText
import android.widget.TextView
import kr.co.obriria.ubioalpetamobile.LoginActivity
import kr.co.obriria.ubioalpetamobile.R
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
class StartApp {
    @Test
    fun start() {
        val app = RuntimeEnvironment.getApplication()
        val launch = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
        @Suppress("UNCHECKED_CAST")
        val controller = Robolectric.buildActivity(
            Class.forName(launch.component!!.className) as Class<Activity>, launch)
        (controller.get() as LoginActivity).amazonUrl = LicenceServerStub().serve().url("/").toString()
        val activity = controller.setup().get()
        activity.findViewById<EditText>(R.id.etCustomerId).setText(System.getProperty("customer", ""))
        activity.findViewById<EditText>(R.id.etUserId).setText(System.getProperty("user", ""))
        activity.findViewById<EditText>(R.id.etPassword).setText(System.getProperty("password", ""))
        activity.findViewById<View>(R.id.btnLogin).performClick()
        println("Screen: ${screenAnswer(activity)}")
    }
}

/** Runs the main looper until the screen answers; returns the next screen, a dialog's or tvError's text. */
fun screenAnswer(activity: Activity, tries: Int = 200): String? {
    repeat(tries) {
        shadowOf(Looper.getMainLooper()).idle()
        shadowOf(activity).peekNextStartedActivity()?.let {
            return "${it.component?.shortClassName} url=${it.getStringExtra("url")}"
        }
        ShadowDialog.getLatestDialog()?.let {
            return it.findViewById<TextView>(android.R.id.message).text.toString()
        }
        val error = activity.findViewById<TextView>(R.id.tvError)
        if (error.visibility == View.VISIBLE) return error.text.toString()
        Thread.sleep(50)
    }
    return null
}
