package com.example.massyca

import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.lifecycle.ViewModelProvider
import androidx.test.core.app.ApplicationProvider
import com.example.massyca.data.TokenStore
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import org.json.JSONObject
import org.junit.rules.ExternalResource

/** The JSON body of a recorded request (readable any number of times). */
fun RecordedRequest.json() = JSONObject(body.clone().readUtf8())

/** How long a test waits for the app: its calls are answered on real threads. */
const val WAIT_MS = 15_000L

/** Waits until every one of [texts] is shown. */
fun ComposeTestRule.waitForText(vararg texts: String) =
    waitUntil(WAIT_MS) { texts.all { onAllNodesWithText(it).fetchSemanticsNodes().isNotEmpty() } }

/**
 * A local HTTP server standing in for the API during one test: answers "METHOD /path" routes
 * (path without the query, under /api/v1), records every request, and points the base-URL
 * setting at itself. With [token], that token is stored as the signed-in session before the
 * activity starts. Use it as the outer rule around a compose rule.
 */
class Backend(private val token: String? = null) : ExternalResource() {
    val server = MockWebServer()
    val requests = CopyOnWriteArrayList<RecordedRequest>()
    private val routes = ConcurrentHashMap<String, (RecordedRequest) -> MockResponse>()
    private var saved: String? = null

    /** Answers [route] ("GET /products") with [body] as `{"data": body}`, or as given when [raw]. */
    fun on(route: String, body: String = "null", status: Int = 200, raw: Boolean = false) =
        handle(route) { MockResponse().setResponseCode(status).setBody(if (raw) body else """{"data":$body}""") }

    fun handle(route: String, answer: (RecordedRequest) -> MockResponse) { routes[route] = answer }

    /** The requests received for [route], in order. */
    fun got(route: String) = requests.filter { key(it) == route }

    private fun key(r: RecordedRequest) = "${r.method} ${r.requestUrl!!.encodedPath.removePrefix("/api/v1")}"

    override fun before() {
        server.dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest): MockResponse {
                requests += request
                return routes[key(request)]?.invoke(request)
                    ?: MockResponse().setResponseCode(404).setBody("""{"error":{"code":"NOT_FOUND","message":"Introuvable"}}""")
            }
        }
        server.start()
        saved = System.getProperty("massyca.baseUrl")
        System.setProperty("massyca.baseUrl", server.url("/").toString().trimEnd('/'))
        token?.let { TokenStore.set(ApplicationProvider.getApplicationContext(), it) }
        // Robolectric gives each test a new Application, but lifecycle's shared factory keeps the
        // first one in a static field; view models would then read the previous test's storage.
        ViewModelProvider.AndroidViewModelFactory::class.java.getDeclaredField("_instance").apply { isAccessible = true }.set(null, null)
    }

    override fun after() {
        server.shutdown()
        if (saved == null) System.clearProperty("massyca.baseUrl") else System.setProperty("massyca.baseUrl", saved!!)
    }
}
