package kr.co.obriria.ubioalpetamobile

import okhttp3.Interceptor
import okhttp3.Response

class AddCookiesInterceptor : Interceptor {
    override fun intercept(chain: Interceptor.Chain): Response {
        val builder = chain.request().newBuilder()
        // Each stored cookie is sent as its own Cookie header; none while no cookie list is stored.
        for (cookie in MyApplication.prefs.cookie ?: emptySet<String>()) {
            builder.addHeader("Cookie", cookie)
        }
        // Any earlier User-Agent is removed first, so exactly one is sent.
        builder.removeHeader("User-Agent").addHeader("User-Agent", "Android");
        return chain.proceed(builder.build())
    }
}
