/*
 * Prepares app-wide state when the process starts. It keeps the Application instance in the
 * companion, initializes Firebase, logs the FCM token and creates the SharedPreferenceManager in
 * prefs. Code such as ReceivedCookiesInterceptor reads MyApplication.prefs, so it must run after
 * onCreate.
 */
package kr.co.obriria.ubioalpetamobile

import android.app.Application
import android.util.Log

import com.google.firebase.FirebaseApp
import com.google.firebase.messaging.FirebaseMessaging

class MyApplication: Application() {
    val TAG = MyApplication::class.java.name

    init {
        // This is set during construction, before onCreate, so instance is available earlier than
        // prefs.
        instance = this
    }

    override fun onCreate() {
        super.onCreate()
        FirebaseApp.initializeApp(this)
        initFirebaseToken()
        prefs = SharedPreferenceManager(applicationContext)
    }

    companion object {
        lateinit var instance: MyApplication
            @Synchronized get
        lateinit var prefs : SharedPreferenceManager
    }

    private fun initFirebaseToken() {
        // The token is fetched asynchronously and only logged. A failure is logged as a warning,
        // and the listener returns.
        FirebaseMessaging.getInstance().token.addOnCompleteListener { task ->
            if (!task.isSuccessful) {
                Log.w(TAG, "Fetching FCM registration token failed", task.exception)
                return@addOnCompleteListener
            }
            // Get the token
            val token = task.result
            Log.d(TAG, "TOKEN, $token")
        }
    }

}
