/*
 * Robolectric tests of LoginActivity's sign-in against two local MockWebServers. LicenceServerStub
 * sits at amazonUrl and refuses every customer ID; CustomerServerStub knows the single account
 * user1/pass1. Most tests skip the licence lookup by pointing the activity straight at a server
 * with at(). They then drive the form through signIn, which returns what screenAnswer sees: the
 * next screen, a dialog message or tvError's text. JUnit makes a new instance per test, so both
 * servers start fresh for each test and are shut down in stopServers.
 */
package kr.co.obriria.ubioalpetamobile

import android.content.Context
import android.content.Intent
import android.net.wifi.WifiManager
import android.text.method.HideReturnsTransformationMethod
import android.text.method.PasswordTransformationMethod
import android.view.View
import android.widget.EditText
import java.io.File
import java.security.KeyStore
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import okhttp3.mockwebserver.SocketPolicy
import okhttp3.tls.HandshakeCertificates
import okhttp3.tls.HeldCertificate
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import stubs.CustomerServerStub
import stubs.LicenceServerStub
import stubs.screenAnswer

@RunWith(RobolectricTestRunner::class)
class LoginActivityTest {
    private val licence = LicenceServerStub().serve()
    /**
     * Account arguments are password, userNumber, name and privilege, which the server echoes back
     * on success.
     */
    private val customer = CustomerServerStub(mapOf("user1" to CustomerServerStub.Account("pass1", 7, "홍길동", 1))).serve()

    @After
    fun stopServers() {
        licence.shutdown()
        customer.shutdown()
        // The trust store properties set by the HTTPS test would otherwise stay in force for later
        // tests in the same JVM.
        System.clearProperty("javax.net.ssl.trustStore")
        System.clearProperty("javax.net.ssl.trustStorePassword")
    }

    private fun start(intent: Intent? = null): LoginActivity {
        // amazonUrl is set on the not-yet-created activity before setup() runs its lifecycle. This
        // matters because a start with saved auto sign-in contacts the licence server at once.
        val controller = Robolectric.buildActivity(LoginActivity::class.java, intent)
        controller.get().amazonUrl = licence.url("/").toString()
        return controller.setup().get()
    }

    /** Behind the licence check: the customer's server known, as getServerIp leaves it. */
    private fun startAtKnownServer(server: MockWebServer = customer) = start().at(server)

    private fun LoginActivity.at(server: MockWebServer) = apply {
        serverUrl = "${server.hostName}:${server.port}/v1/"
        serverFullUrl = "http://$serverUrl"
        setRetrofit(true)
    }

    /**
     * Typing into the fields and clicking runs the app's own validation. screenAnswer then polls
     * for the outcome, or gives null if nothing shows within its tries.
     */
    private fun signIn(activity: LoginActivity, customerId: String, userId: String, password: String): String? {
        activity.findViewById<EditText>(R.id.etCustomerId).setText(customerId)
        activity.findViewById<EditText>(R.id.etUserId).setText(userId)
        activity.findViewById<EditText>(R.id.etPassword).setText(password)
        activity.findViewById<View>(R.id.btnLogin).performClick()
        return screenAnswer(activity)
    }

    @Test
    fun goodSignInOpensPortalWithSessionCookie() {
        val activity = startAtKnownServer()
        signIn(activity, "cust", "user1", "pass1")

        val next = shadowOf(activity).nextStartedActivity
        assertEquals(MainActivity::class.java.name, next.component!!.className)
        assertEquals("http://${customer.hostName}:${customer.port}/v1/m", next.getStringExtra("url"))
        // The backreference \1 requires vm_SESSION to carry the same value as SESSION. The Path
        // and HttpOnly attributes from the server's Set-Cookie are not passed on.
        assertTrue(Regex("SESSION=([^;]+);vm_SESSION=\\1;").matches(next.getStringExtra("cookie")!!))
        assertTrue(activity.isFinishing)
    }

    @Test
    fun wrongPasswordShowsLoginFail() {
        val activity = startAtKnownServer()
        // For a wrong password CustomerServerStub answers ResultCode 1, which the activity shows
        // as msg_login_fail.
        assertEquals(activity.getString(R.string.msg_login_fail), signIn(activity, "cust", "user1", "wrong"))
    }

    @Test
    fun http400RetriesOverHttpsAndFailedCallShowsErrorDialog() {
        val server = MockWebServer()
        // The server gives one 400 and then shuts down, so the https retry cannot connect and ends
        // in the call-failure dialog.
        server.enqueue(MockResponse().setResponseCode(400).setSocketPolicy(SocketPolicy.SHUTDOWN_SERVER_AFTER_RESPONSE))
        server.start()
        val activity = startAtKnownServer(server)

        assertEquals("호출실패했습니다.", signIn(activity, "cust", "user1", "pass1"))
        // The first request went over plain http to /v1/login.
        assertEquals("/v1/login", server.takeRequest().path)
        // After the 400, serverFullUrl holds the same host and port with https.
        assertEquals("https://${server.hostName}:${server.port}/v1/", activity.serverFullUrl)
    }

    @Test
    fun httpsSignInTrustsOnlyTheDeviceTrustedCertificatesAndEndsAtA400() {
        val server = MockWebServer()
        // The certificate is self-signed and generated here, so no default trust store knows it.
        val certificate = HeldCertificate.Builder().addSubjectAlternativeName(server.hostName).build()
        server.useHttps(HandshakeCertificates.Builder().heldCertificate(certificate).build().sslSocketFactory(), false)
        server.setDispatcher(object : Dispatcher() {
            override fun dispatch(request: RecordedRequest) = MockResponse().setResponseCode(400)
        })
        val activity = startAtKnownServer(server).apply { serverFullUrl = "https://$serverUrl" }
        // With default trust the TLS handshake fails, so the server records no request
        // (requestCount 0) and the call-failure dialog shows.
        activity.setRetrofit(false)
        assertEquals("호출실패했습니다.", signIn(activity, "cust", "user1", "pass1"))
        assertEquals(0, server.requestCount)

        // load(null, null) creates an empty keystore, which must be initialised before an entry
        // can be added.
        val trusted = KeyStore.getInstance("PKCS12").apply { load(null, null); setCertificateEntry("server", certificate.certificate()) }
        val file = File.createTempFile("trusted", ".p12").apply { outputStream().use { trusted.store(it, "secret".toCharArray()) } }
        System.setProperty("javax.net.ssl.trustStore", file.path)
        System.setProperty("javax.net.ssl.trustStorePassword", "secret")
        // The client is rebuilt after the properties are set, so the new trust store takes effect.
        // The handshake then succeeds, the 400 arrives, and the result is msg_login_fail.
        activity.setRetrofit(false)
        // Clears the earlier dialog; otherwise screenAnswer would return its stale text at once.
        ShadowDialog.reset()
        assertEquals(activity.getString(R.string.msg_login_fail), signIn(activity, "cust", "user1", "pass1"))
        assertEquals(1, server.requestCount)
        server.shutdown()
    }

    @Test
    fun missingFieldsAndNoNetworkStopBeforeAnyCall() {
        val activity = startAtKnownServer()
        // Each call leaves exactly one field blank, so each message belongs to that field.
        assertEquals(activity.getString(R.string.msg_input_customerid), signIn(activity, "", "user1", "pass1"))
        assertEquals(activity.getString(R.string.msg_input_userid), signIn(activity, "cust", "", "pass1"))
        assertEquals(activity.getString(R.string.msg_input_password), signIn(activity, "cust", "user1", ""))
        val wifi = activity.applicationContext.getSystemService(Context.WIFI_SERVICE) as WifiManager
        @Suppress("DEPRECATION") wifi.setWifiEnabled(false)
        assertEquals(activity.getString(R.string.msg_network_error), signIn(activity, "cust", "user1", "pass1"))

        // None of the validation failures, including the network check, reached either server.
        assertEquals(0, customer.requestCount + licence.requestCount)
    }

    @Test
    fun signInFromTheStartIsRefusedByTheLicenceServer() {
        val activity = start()
        // Without at(), sign-in first asks the licence server for an address. Its refusal shows
        // msg_get_server_fail.
        assertEquals(activity.getString(R.string.msg_get_server_fail), signIn(activity, "cust", "user1", "pass1"))
        // The typed customer ID is sent as the customerID query parameter.
        assertEquals("/address?customerID=cust", licence.takeRequest().path)
    }

    @Test
    fun savedIdsFillTheFieldsAtTheNextStart() {
        val activity = startAtKnownServer()
        activity.findViewById<View>(R.id.save_id_checkbox).performClick()
        signIn(activity, "cust", "user1", "pass1")

        // A second activity finds the saved IDs but not the password. The licence count of 0 shows
        // it made no sign-in attempt.
        val next = start()
        assertEquals("cust", next.findViewById<EditText>(R.id.etCustomerId).text.toString())
        assertEquals("user1", next.findViewById<EditText>(R.id.etUserId).text.toString())
        assertEquals("", next.findViewById<EditText>(R.id.etPassword).text.toString())
        assertEquals(0, licence.requestCount)
    }

    @Test
    fun autoSignInStoresPasswordEncryptedAndSignsInAtNextStartUnlessLoggedOutOrRetyped() {
        val activity = startAtKnownServer()
        activity.findViewById<View>(R.id.autologin_checkbox).performClick()
        signIn(activity, "cust", "user1", "pass1")
        shadowOf(activity).nextStartedActivity
        assertNotEquals("", MyApplication.prefs.password)
        // The stored password is non-empty and differs from what was typed.
        assertNotEquals("pass1", MyApplication.prefs.password)

        // The logout extra, which MainActivity sends, fills the password back in as plain text but
        // must not start a sign-in. Five tries are enough to wait for nothing to happen.
        val loggedOut = start(Intent().putExtra("logout", true))
        assertEquals("pass1", loggedOut.findViewById<EditText>(R.id.etPassword).text.toString())
        assertEquals(null, screenAnswer(loggedOut, tries = 5))
        assertEquals(0, licence.requestCount)

        // A normal start signs in by itself and goes to the licence server, which refuses.
        val next = start()
        assertEquals(next.getString(R.string.msg_get_server_fail), screenAnswer(next))
        assertEquals("/address?customerID=cust", licence.takeRequest().path)

        // The same user now has pass2 on a new server. Retyping it and signing in there opens the
        // portal at that server's URL.
        val changed = CustomerServerStub(mapOf("user1" to CustomerServerStub.Account("pass2", 7, "홍길동", 1))).serve()
        assertEquals(".MainActivity url=http://${changed.hostName}:${changed.port}/v1/m",
            signIn(next.at(changed), "cust", "user1", "pass2"))
        changed.shutdown()
    }

    @Test
    fun iconShowsAndHidesThePassword() {
        val activity = start()
        val password = activity.findViewById<EditText>(R.id.etPassword)
        // The first click reveals the password and the second hides it again.
        activity.findViewById<View>(R.id.iconHideShow).performClick()
        assertTrue(password.transformationMethod is HideReturnsTransformationMethod)
        activity.findViewById<View>(R.id.iconHideShow).performClick()
        assertTrue(password.transformationMethod is PasswordTransformationMethod)
    }
}
