// Stand-in for the customer's server that LoginActivity signs in at (POST login under /v1/), which
// can't be had here. It checks the LoginBody against the users it was started with and answers in
// the reply's keys, with a session cookie.
package stubs

import com.google.gson.Gson
import com.google.gson.JsonObject
import java.util.UUID
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest

class CustomerServerStub(private val users: Map<String, Account>) : Dispatcher() {
    class Account(val password: String, val userNumber: Int, val name: String, val privilege: Int)

    private val failures = HashMap<String?, Int>()

    @Synchronized
    override fun dispatch(request: RecordedRequest): MockResponse {
        if (request.method != "POST" || request.path != "/v1/login") return MockResponse().setResponseCode(404)
        val body = Gson().fromJson(request.body.readUtf8(), JsonObject::class.java)
        val userId = body.get("userId")?.asString
        val account = users[userId]
        if (account == null || account.password != body.get("password")?.asString) {
            val failed = (failures[userId] ?: 0) + 1
            failures[userId] = failed
            return json(mapOf(
                "Result" to mapOf("ResultCode" to 1),
                "LoginFailInfo" to mapOf("RemindCount" to maxOf(0, MAX_TRIES - failed))))
        }
        failures.remove(userId)
        return json(mapOf(
            "Result" to mapOf("ResultCode" to 0),
            "AccountInfo" to mapOf("UserID" to account.userNumber, "UniqueID" to userId,
                "Name" to account.name, "Privilege" to account.privilege),
            "SystemInfo" to mapOf("Version" to "1.0", "HTTPSFlag" to "0"),
            "LoginFailInfo" to mapOf("RemindCount" to MAX_TRIES)))
            .addHeader("Set-Cookie", "SESSION=${UUID.randomUUID()}; Path=/; HttpOnly")
    }

    private fun json(reply: Map<String, Any>) =
        MockResponse().setHeader("Content-Type", "application/json").setBody(Gson().toJson(reply))

    fun serve() = MockWebServer().apply {
        setDispatcher(this@CustomerServerStub)
        start()
    }

    companion object {
        const val MAX_TRIES = 5
    }
}
