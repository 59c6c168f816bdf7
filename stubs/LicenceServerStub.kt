// Stand-in for the licence server at LoginActivity.amazonUrl (GET address?customerID=…), which can't
// be had here. It always refuses, whatever the customer ID: a non-zero ResultCode and no
// ServerAddress.
package stubs

import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest

class LicenceServerStub : Dispatcher() {
    override fun dispatch(request: RecordedRequest): MockResponse =
        if (request.method == "GET" && request.requestUrl.encodedPath() == "/address")
            MockResponse().setBody("""{"ResultCode":1}""")
        else
            MockResponse().setResponseCode(404)

    fun serve() = MockWebServer().apply {
        setDispatcher(this@LicenceServerStub)
        start()
    }
}
