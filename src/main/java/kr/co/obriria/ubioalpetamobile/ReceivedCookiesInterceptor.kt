/*
 * An OkHttp interceptor that passes each request on unchanged. When a response has Set-Cookie
 * headers, their values are collected into a set and assigned to MyApplication.prefs.cookie.
 * Responses without that header leave the stored value untouched.
 */
package kr.co.obriria.ubioalpetamobile

import android.util.Log

import java.io.IOException

import okhttp3.Interceptor
import okhttp3.Response

class ReceivedCookiesInterceptor : Interceptor {

    var TAG = "ReceivedCookiesInterceptor"

    @Throws(IOException::class)
    override fun intercept(chain: Interceptor.Chain): Response {
        val originalResponse = chain.proceed(chain.request())

        if (!originalResponse.headers("Set-Cookie").isEmpty()) {
            // The HashSet removes duplicate header values and does not keep their order.
            val cookies = HashSet<String>()

            for (header in originalResponse.headers("Set-Cookie")) {
                Log.d(TAG, "header : ${header}")
                cookies.add(header)
            }

            MyApplication.prefs.cookie = cookies
        }
        return originalResponse
    }
}
