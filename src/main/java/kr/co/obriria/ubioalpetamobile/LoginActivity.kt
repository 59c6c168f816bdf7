/*
 * Shows a login screen that takes a customer ID, user ID and password, or restores them from
 * stored preferences, and signs the user in through two network steps. First it asks a license
 * server for the customer's web server address and port. It then posts the login to that server
 * over http, and retries once over https if the server answers 400. The shared fields serverUrl,
 * serverFullUrl, retrofit and loginService carry the chosen server from one step to the next. On
 * success it saves the chosen login options, builds a cookie string from the response headers and
 * opens MainActivity with that URL and cookie.
 */
package kr.co.obriria.ubioalpetamobile

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.text.method.HideReturnsTransformationMethod
import android.text.method.PasswordTransformationMethod
import android.util.Log
import android.view.View
import android.widget.Button
import android.widget.CheckBox
import android.widget.EditText
import android.widget.TextView

import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.AppCompatImageView
import androidx.constraintlayout.widget.ConstraintLayout

import com.google.gson.Gson

import java.security.SecureRandom
import java.security.cert.X509Certificate

import javax.net.ssl.HostnameVerifier
import javax.net.ssl.SSLContext
import javax.net.ssl.TrustManager
import javax.net.ssl.X509TrustManager

import kr.co.obriria.ubioalpetamobile.utils.CryptoUtil
import kr.co.obriria.ubioalpetamobile.utils.Utils

import okhttp3.OkHttpClient

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

/**
 * The activity is its own click listener, so the login button, the show/hide icon and both
 * checkboxes all go through onClick.
 */
class LoginActivity : AppCompatActivity(), View.OnClickListener {
    /**
     * Starts out aimed at the license server. setRetrofit replaces it once the customer's server
     * address is known.
     */
    private lateinit var retrofit: Retrofit
    /**
     * Built against the license server at first. loginAlpeta rebuilds it from the current
     * retrofit, so login calls follow the latest base URL.
     */
    private lateinit var loginService: LoginService
    lateinit var mContext: Context
    var TAG = LoginActivity::class.java.simpleName

    /**
     * Retrofit needs a base URL that ends in '/'.
     */
    var amazonUrl = "http://license.example:9400/"
    /**
     * Holds "host:port/v1/" without a protocol and stays null until a lookup succeeds. While it is
     * non-null, later login attempts skip the lookup and reuse it.
     */
    var serverUrl: String? = null
    var serverFullUrl: String? = null

    private val PROTOCOL_HTTP = "http://"
    private val PROTOCOL_HTTPS = "https://"

    /**
     * These three are filled by login(). checkAutoLoginAndSaveId reads them after a successful
     * login to decide what to persist.
     */
    var customerId = ""
    var userId = ""
    var password = ""

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_login)

        // initRetrofit must run before checkLoginOption, because an automatic login inside it
        // calls getServerIp, which uses loginService.
        initView()
        initRetrofit()
        checkLoginOption()
    }

    fun initView() {
        mContext = this@LoginActivity
        findViewById<Button>(R.id.btnLogin).setOnClickListener(this)
        findViewById<AppCompatImageView>(R.id.iconHideShow).setOnClickListener(this)

        if (MyApplication.prefs.isLoginAuto) {
            findViewById<CheckBox>(R.id.autologin_checkbox).apply {
                isChecked = true
            }
        }

        if (MyApplication.prefs.isSaveId) {
            findViewById<CheckBox>(R.id.save_id_checkbox).apply {
                isChecked = true
            }
        }

        // Checkbox clicks write the new checked state back to preferences in onClick, so the
        // options change the moment they are tapped.
        findViewById<CheckBox>(R.id.autologin_checkbox).setOnClickListener(this)
        findViewById<CheckBox>(R.id.save_id_checkbox).setOnClickListener(this)
    }

    fun initRetrofit() {
        retrofit = Retrofit.Builder()
            .baseUrl(amazonUrl)
            .addConverterFactory(GsonConverterFactory.create())
            .build()

        loginService = retrofit.create(LoginService::class.java)
    }

    /**
     * Requires serverFullUrl to be set, or the !! throws. With true it uses Retrofit's default
     * client; with false it passes an explicitly built OkHttpClient. It does not touch
     * loginService, which loginAlpeta recreates.
     */
    fun setRetrofit(isHttp: Boolean) {
        if (isHttp) {
            retrofit = Retrofit.Builder()
                .baseUrl(serverFullUrl!!)
                .addConverterFactory(GsonConverterFactory.create())
                .build()
        } else {
            retrofit = Retrofit.Builder()
                .baseUrl(serverFullUrl!!)
                .client(OkHttpClient.Builder().build())
                .addConverterFactory(GsonConverterFactory.create())
                .build()
        }
    }

    private fun checkLoginOption() {
        // With auto-login on, all three fields are prefilled, and the password is decrypted from
        // storage. With only save-ID on, just the two IDs are filled in.
        if (MyApplication.prefs.isLoginAuto) {
            findViewById<EditText>(R.id.etPassword).apply {
                setText(
                    CryptoUtil.aes256Decrypt(
                        MyApplication.prefs.password,
                        "AES_KEY_PLACEHOLDER"
                    )
                )
            }
            findViewById<EditText>(R.id.etCustomerId).apply {
                setText(MyApplication.prefs.customerId)
            }
            findViewById<EditText>(R.id.etUserId).apply {
                setText(MyApplication.prefs.id)
            }
        } else {
            if (MyApplication.prefs.isSaveId) {
                findViewById<EditText>(R.id.etCustomerId).apply {
                    setText(MyApplication.prefs.customerId)
                }
                findViewById<EditText>(R.id.etUserId).apply {
                    setText(MyApplication.prefs.id)
                }
            }
        }

        // An intent carrying "logout" = true still prefills the fields but does not start an
        // automatic login, so the user has to tap the button.
        if (!intent.getBooleanExtra("logout", false)) {
            // An empty stored password means no successful auto-login has been saved yet, so
            // nothing starts.
            if (MyApplication.prefs.isLoginAuto && MyApplication.prefs.password.length > 0) {
                login(true)
            }
        }
    }

    /**
     * Called only after a successful login, so it stores exactly the values that worked. If
     * neither option is checked, preferences are left as they were, including any values saved
     * earlier.
     */
    fun checkAutoLoginAndSaveId() {
        if (MyApplication.prefs.isLoginAuto) {
            MyApplication.prefs.customerId = customerId
            MyApplication.prefs.id = userId
            // The password is encrypted before it is written, and checkLoginOption and login
            // decrypt it with the same key string.
            MyApplication.prefs.password =
                CryptoUtil.aes256Encrypt(password, "AES_KEY_PLACEHOLDER")
        } else {
            if (MyApplication.prefs.isSaveId) {
                MyApplication.prefs.customerId = customerId
                MyApplication.prefs.id = userId
            }
        }
    }

    override fun onClick(v: View) {
        when (v.id) {
            R.id.btnLogin -> {
                // Clears the previous error first, so a new attempt starts from a blank message.
                findViewById<TextView>(R.id.tvError).visibility = View.GONE
                login()
                Utils.hideKeyboard(this@LoginActivity)
            }

            // auto login
            R.id.autologin_checkbox -> {
                MyApplication.prefs.isLoginAuto =
                    findViewById<CheckBox>(R.id.autologin_checkbox).isChecked
            }

            // save id
            R.id.save_id_checkbox -> {
                MyApplication.prefs.isSaveId =
                    findViewById<CheckBox>(R.id.save_id_checkbox).isChecked
            }

            R.id.iconHideShow -> {
                showOrHidePass()
            }
        }
    }

    /**
     * Starts as false, which matches the masked password field, so the first tap reveals the text.
     */
    private var isShowPass = false
    private fun showOrHidePass() {
        isShowPass = !isShowPass
        if (isShowPass) {
            findViewById<AppCompatImageView>(R.id.iconHideShow).setImageResource(R.drawable.common_textfield_icon_show)
            findViewById<EditText>(R.id.etPassword).apply {
                transformationMethod = HideReturnsTransformationMethod.getInstance()
            }
        } else {
            findViewById<AppCompatImageView>(R.id.iconHideShow).setImageResource(R.drawable.common_textfield_icon_hide)
            findViewById<EditText>(R.id.etPassword).apply {
                transformationMethod = PasswordTransformationMethod.getInstance()
            }
        }
        // Swapping the transformation method can move the cursor. This puts it back after the last
        // character, so typing continues at the end.
        findViewById<EditText>(R.id.etPassword).setSelection(findViewById<EditText>(R.id.etPassword).text.length)
    }

    private fun showError(msg: String) {
        findViewById<TextView>(R.id.tvError).apply {
            visibility = View.VISIBLE
            text = msg
        }
    }

    /* login
    step 1. check field
    step 2. login
     */
    internal fun login(auto: Boolean = false) {
        // The automatic path takes its values from preferences and skips the empty-field checks.
        // It needs both the auto-login flag and a stored password.
        if (auto && MyApplication.prefs.isLoginAuto && MyApplication.prefs.password.length > 0) {
            customerId = MyApplication.prefs.customerId
            userId = MyApplication.prefs.id
            password =
                CryptoUtil.aes256Decrypt(MyApplication.prefs.password, "AES_KEY_PLACEHOLDER")
        } else {
            // get customer id
            customerId = findViewById<EditText>(R.id.etCustomerId).text.toString().trim { it <= ' ' }
            // The trim above removes leading and trailing characters up to and including space, so
            // a field holding only spaces or tabs counts as empty. Each check returns early with
            // its own message.
            if ("" == customerId) {
                val msg = getString(R.string.msg_input_customerid)
                showError(msg)
                return
            }

            // get userid
            userId = findViewById<EditText>(R.id.etUserId).text.toString().trim { it <= ' ' }
            if ("" == userId) {
                val msg = getString(R.string.msg_input_userid)
                showError(msg)
                return
            }

            // get password
            password = findViewById<EditText>(R.id.etPassword).text.toString().trim { it <= ' ' }
            if ("" == password) {
                val msg = getString(R.string.msg_input_password)
                showError(msg)
                return
            }
        }
        // network check
        if (!Utils.isMobileDataEnabled(this) && !Utils.isWifiEnabled(this)) {
            // Reached only when Utils reports both mobile data and Wi-Fi as off, so no request is
            // sent.
            val msg = getString(R.string.msg_network_error)
            showError(msg)
            return
        }

        Log.d(TAG, "License Server: ${amazonUrl}")
        Log.d("LOGIN", "customerId : $customerId | userID : $userId")
        // A null serverUrl means no address has been looked up yet. Otherwise the earlier address
        // is reused and the license server is not called again.
        if (serverUrl == null)
            getServerIp(customerId, userId, password)
        else
            loginAlpeta(userId, password)

    }

    private fun getServerIp(customerId: String, userId: String, password: String) {
        // The loading overlay is hidden in every outcome, either here on failure or in
        // loginAlpeta's callbacks.
        findViewById<ConstraintLayout>(R.id.cLLoading).visibility = View.VISIBLE
        loginService.requestServer(customerId)
            .enqueue(object : Callback<ServerAddress> {
                override fun onResponse(
                    call: Call<ServerAddress>,
                    response: Response<ServerAddress>
                ) {
                    val result = response.body()
                    Log.d(TAG, "call : ${response.raw().request().url().url()}")
                    Log.d(TAG, "code : ${result?.ResultCode}")
                    Log.d(TAG, "ServerAddress : ${result?.ServerAddress}")
                    Log.d(TAG, "ServerPort : ${result?.ServerPort}")
                    Log.d(TAG, "ServerAddress2 : ${result?.ServerAddress2}")
                    Log.d(TAG, "ServerPort2 : ${result?.ServerPort2}")
                    Log.d(TAG, "body : ${response.body().toString()}")
                    Log.d(TAG, "full body : ${Gson().toJson(response.body())}")

                    if (result != null && !result.ServerAddress.isNullOrBlank() && result.ServerPort != null) {
                        serverUrl = "${result.ServerAddress}:${result.ServerPort}/v1/"
                        serverFullUrl = "$PROTOCOL_HTTP${serverUrl}"
                        setRetrofit(true) // 웹서버 정보 얻어와서 리트로핏 세팅 후 로그인요청 보냅니다
                        loginAlpeta(userId, password)
                    } else {
                        findViewById<ConstraintLayout>(R.id.cLLoading).visibility = View.GONE
                        val msg = getString(R.string.msg_get_server_fail)
                        showError(msg)
                    }
                }

                // serverUrl stays null here, so the next tap runs the lookup again.
                override fun onFailure(call: Call<ServerAddress>, t: Throwable) {
                    findViewById<ConstraintLayout>(R.id.cLLoading).visibility = View.GONE
                    Log.e(TAG, "${t.message}")
                    val dialog = AlertDialog.Builder(this@LoginActivity)
                    dialog.setTitle("에러")
                    dialog.setMessage("호출실패했습니다.")
                    dialog.show()
                }
            })
    }

    fun loginAlpeta(userId: String, password: String) {
        // Recreated on every call so a retry after setRetrofit goes to the new base URL.
        loginService = retrofit.create(LoginService::class.java)
        val loginBody = LoginBody(userId, password, 0)

        loginService.requestLogin(loginBody)
            .enqueue(object : Callback<Login> {
                override fun onResponse(
                    call: Call<Login>,
                    response: Response<Login>
                ) {
                    val result = response.body()

                    Log.d(TAG, "header : ${response.headers()}")
                    Log.d(TAG, "url : ${response.raw().request().url().url()}")
                    Log.d(TAG, "body : ${response.body().toString()}")
                    Log.d(TAG, "code : ${response.code()}")
                    Log.d(TAG, "message : ${response.message()}")
                    Log.d(TAG, "tostring : ${response}")
                    Log.d(TAG, "full body : ${Gson().toJson(response.body())}")
                    Log.d(TAG, "UserID : ${result?.AccountInfo?.UserID}")
                    Log.d(TAG, "Result : ${result?.Result?.ResultCode}")

                    // A 400 while still on http switches to https and calls loginAlpeta again.
                    // After that switch serverFullUrl no longer matches the http form, so a second
                    // 400 falls through to the failure branch, which means at most one retry.
                    if (response.code() == 400 && serverFullUrl == "$PROTOCOL_HTTP${serverUrl}") {
                        Log.d(TAG, "loginAlpeta if")
                        serverFullUrl = "$PROTOCOL_HTTPS${serverUrl}"
                        setRetrofit(false) // https 프로토콜로 리트로핏 세팅하고 다시 로그인요청 보냅니다
                        loginAlpeta(userId, password)

                    } else {
                        // Every final outcome of the login request passes through here, so the
                        // overlay is hidden once.
                        findViewById<ConstraintLayout>(R.id.cLLoading).visibility = View.GONE
                        Log.d(TAG, "loginAlpeta else")
                        // Only ResultCode 0 counts as success. A missing body or missing Result
                        // makes this null, which goes to the failure message.
                        if (result?.Result?.ResultCode == 0) {
                            Log.d(TAG, "loginAlpeta success")
                            // For each Set-Cookie header, the part before the first ';' is added
                            // twice, the second time with a "vm_" prefix. For example, "SID=abc;
                            // Path=/" becomes "SID=abc;vm_SID=abc;".
                            val cookieMultimap = response.headers().toMultimap()
                            var cookie = ""
                            val cookieList: List<String>? = cookieMultimap["Set-Cookie"]
                            var i: Int = 0
                            while (i < cookieList!!.size) {
                                cookie += cookieList.get(i).split(";")[0] + ";vm_" +
                                        cookieList.get(i).split(";")[0] + ";"
                                i++
                            }

                            // Options are saved before finish(), while customerId, userId and
                            // password still hold the values of this login.
                            checkAutoLoginAndSaveId()
                            val intent = Intent(mContext, MainActivity::class.java)
                            intent.putExtra("url", "${serverFullUrl}m")
                            intent.putExtra("cookie", cookie) //쿠키값 보냄

                            startActivity(intent)
                            // Closing the login screen means the back button from MainActivity
                            // does not return here.
                            finish()
                        } else {
                            // serverUrl is kept after a failed login, so the next attempt goes
                            // straight to loginAlpeta on whatever protocol was last used.
                            val msg = getString(R.string.msg_login_fail)
                            showError(msg)
                        }
                    }
                }

                // Error
                override fun onFailure(call: Call<Login>, t: Throwable) {
                    // A network or conversion failure. The overlay is hidden and a dialog is
                    // shown, while serverUrl and serverFullUrl stay as they were.
                    findViewById<ConstraintLayout>(R.id.cLLoading).visibility = View.GONE
                    Log.e(TAG, "onFailure : ${t.message}")
                    val dialog = AlertDialog.Builder(this@LoginActivity)
                    dialog.setTitle("에러")
                    dialog.setMessage("호출실패했습니다.")
                    dialog.show()
                }
            })


    }

    fun getUnsafeOkHttpClient(): OkHttpClient.Builder? {
        return try {
            // Create a trust manager that does not validate certificate chains
            val trustAllCerts: Array<TrustManager> = arrayOf(object : X509TrustManager {
                override fun checkClientTrusted(chain: Array<X509Certificate>, authType: String) {
                }

                override fun checkServerTrusted(chain: Array<X509Certificate>, authType: String) {
                }

                override fun getAcceptedIssuers(): Array<X509Certificate> {
                    return arrayOf()
                }
            })

            // Install the all-trusting trust manager
            val sslContext: SSLContext = SSLContext.getInstance("SSL")
            sslContext.init(null, trustAllCerts, SecureRandom())

            // Create an ssl socket factory with our all-trusting manager
            val sslSocketFactory = sslContext.getSocketFactory()
            val builder = OkHttpClient.Builder()
            builder.sslSocketFactory(
                sslSocketFactory,
                trustAllCerts[0] as X509TrustManager
            )
            builder.hostnameVerifier(HostnameVerifier { _, _ -> true })
            builder
        } catch (e: Exception) {
            throw RuntimeException(e)
        }
    }

}
