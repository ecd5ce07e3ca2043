/*
 * Tests view model rules one by one against the local Backend, without any UI. The view models
 * work on viewModelScope, which runs on Robolectric's main looper, while OkHttp answers on its own
 * threads. For that reason the until helper keeps idling the looper until a condition holds or
 * five seconds pass. The /me route answers by token, and tests that call suspend refresh functions
 * use runBlocking instead.
 */
package com.example.massyca

import android.app.Application
import android.os.Looper
import androidx.test.core.app.ApplicationProvider
import com.example.massyca.data.ShopApi
import com.example.massyca.data.TokenStore
import com.example.massyca.data.UiState
import com.example.massyca.ui.admin.AdminDashboardViewModel
import com.example.massyca.ui.admin.AdminOrderDetailViewModel
import com.example.massyca.ui.admin.AdminOrdersViewModel
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.runBlocking
import okhttp3.mockwebserver.MockResponse
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class ViewModelRulesTest {
    @get:Rule val backend = Backend(token = "t1")
    private val app get() = ApplicationProvider.getApplicationContext<Application>()
    /**
     * Holds back t2's /me answer so a test can inspect the session between the login and the /me
     * reply.
     */
    private val meGate = CountDownLatch(1)
    /**
     * Three orders: two PAID ones whose phones sit in different places (customerSnapshot or
     * deliveryAddress), and one CANCELLED order with no phone.
     */
    private val orders = """[{"ref":"MC-AB12","status":"PAID","customerSnapshot":{"phone":"770001"}},
        {"ref":"MC-CD34","status":"PAID","deliveryAddress":{"recipientPhone":"781234"}},
        {"ref":"MC-EF56","status":"CANCELLED"}]"""

    init {
        // t1 is a client; t2's answer waits for meGate; any other token is refused.
        backend.handle("GET /me") { r ->
            when (r.getHeader("Authorization")) {
                "Bearer t1" -> MockResponse().setBody("""{"data":{"role":"client"}}""")
                "Bearer t2" -> { meGate.await(5, TimeUnit.SECONDS); MockResponse().setBody("""{"data":{"role":"vendor"}}""") }
                else -> MockResponse().setResponseCode(401).setBody("{}")
            }
        }
    }

    /**
     * Runs everything already queued on the paused main looper, without waiting for network
     * answers.
     */
    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /** Runs the main looper (viewModelScope) until [done], while OkHttp answers on IO threads. */
    private fun until(done: () -> Boolean) {
        val end = System.currentTimeMillis() + 5_000
        while (!done()) {
            check(System.currentTimeMillis() < end) { "timed out" }
            // The 10 ms sleep gives the OkHttp threads time to deliver responses that post back to
            // the looper.
            idle(); Thread.sleep(10)
        }
    }

    @Test
    fun storedTokenRefusedByMeIsClearedAndSessionGetsReady() {
        // The token old is refused by /me, so the restore must clear it and still report ready.
        TokenStore.set(app, "old")
        val vm = SessionViewModel(app)
        until { vm.ready.value }
        assertNull(vm.token.value)
        assertNull(TokenStore.get(app))
    }

    @Test
    fun loginPublishesTokenAndRoleOnlyAfterMe() {
        backend.on("POST /auth/login", """{"token":"t2"}""")
        val vm = SessionViewModel(app)
        // The first /me call uses t1 and sets the role to client; the login then returns t2, whose
        // /me call blocks on meGate.
        until { vm.role.value == "client" }
        vm.login("awa@massyca.sn", "pw")
        until { backend.got("GET /me").size == 2 }
        idle()
        // The second /me call is being held, yet the token and role must still be t1 and client:
        // nothing is published before /me answers.
        assertEquals("t1" to "client", vm.token.value to vm.role.value)
        meGate.countDown()
        until { vm.token.value == "t2" }
        assertEquals("vendor", vm.role.value)
    }

    @Test
    fun failedLoginKeepsTheSessionAndSetsTheError() {
        // The error envelope is returned as-is with status 401.
        backend.on("POST /auth/login", """{"error":{"message":"Identifiants invalides"}}""", 401, raw = true)
        val vm = SessionViewModel(app)
        until { vm.role.value == "client" }
        vm.login("awa@massyca.sn", "x")
        until { vm.error.value != null }
        assertEquals("Identifiants invalides", vm.error.value)
        // A failed login leaves the existing t1 session untouched.
        assertEquals("t1" to "client", vm.token.value to vm.role.value)
    }

    @Test
    fun zeroQuantityDeletesTheLine() {
        backend.on("DELETE /cart/items/l1", """{"items":[]}""")
        val vm = ClientViewModel(app)
        // Quantity 0 must send a DELETE for the line and no PATCH.
        vm.updateQty("l1", 0)
        until { vm.cart.value != null }
        assertEquals(1, backend.got("DELETE /cart/items/l1").size)
        assertTrue(backend.got("PATCH /cart/items/l1").isEmpty())
    }

    @Test
    fun guestOrdersAreEmptyWithoutARequest() {
        // With no token, loadOrders must reach Empty without sending GET /me/orders.
        TokenStore.set(app, null)
        val vm = ClientViewModel(app)
        vm.loadOrders()
        until { vm.orders.value == UiState.Empty }
        assertTrue(backend.got("GET /me/orders").isEmpty())
    }

    @Test
    fun signingOutClosesTheClientsLiveConnection() {
        // Engine.IO long polling: the handshake, then empty polls; the client's writes are recorded.
        backend.handle("GET /socket.io/") { r ->
            if (r.requestUrl!!.queryParameter("sid") == null)
                // The handshake offers no upgrades, so the client stays on polling. Later polls
                // answer a noop packet after 100 ms, which keeps the polling loop slow.
                MockResponse().setBody("""0{"sid":"s1","upgrades":[],"pingInterval":25000,"pingTimeout":20000}""")
            else MockResponse().setBody("6").setBodyDelay(100, TimeUnit.MILLISECONDS)
        }
        backend.on("POST /socket.io/", "ok", raw = true)
        val vm = ClientViewModel(app)
        vm.start()
        // Waits for the client's first write, so the connection is open before signing out.
        until { backend.got("POST /socket.io/").isNotEmpty() }
        TokenStore.set(app, null)
        // With the token cleared, onAuthChanged must close the live connection.
        vm.onAuthChanged()
        // "1" closes the Engine.IO session.
        until { backend.got("POST /socket.io/").any { it.body.clone().readUtf8() == "1" } }
    }

    @Test
    fun aResetCartIsNotUsedAgain() {
        backend.on("POST /cart/items", """{"items":[]}""")
        val vm = ClientViewModel(app)
        // The guest cart token before the reset; after resetCart, addToCart must send a different
        // value in the cart header.
        val old = vm.guestCartToken()
        vm.resetCart()
        vm.addToCart("p1")
        until { vm.cart.value != null }
        assertNotEquals(old, backend.got("POST /cart/items").single().getHeader(ShopApi.CART_HEADER))
    }

    @Test
    fun vendorLoadsWithTheAccountSignedInSince() {
        backend.on("GET /vendor/orders", "[]")
        backend.on("GET /vendor/wallet", """{"balance":0}""")
        val vm = VendorViewModel(app)
        // The token is stored only after the view model is built, and refresh must send that later
        // token.
        TokenStore.set(app, "t2")
        runBlocking { vm.refresh() }
        assertEquals("Bearer t2", backend.got("GET /vendor/orders").single().getHeader("Authorization"))
    }

    @Test
    fun failedHeartbeatGoesOfflineAndBlockedSetsTheMessage() {
        val vm = CourierViewModel(app)
        // Each beat sets the heartbeat route's status and body, then waits until that heartbeat's
        // job completes.
        fun beat(status: Int, body: String = "{}") {
            backend.on("POST /delivery/heartbeat", body, status, raw = true)
            val j = vm.heartbeat(14.7, -17.4); until { j.isCompleted }
        }
        beat(200); assertTrue(vm.online.value)
        // A 500 marks the courier offline and leaves blockedMessage empty.
        beat(500); assertFalse(vm.online.value)
        assertNull(vm.blockedMessage.value)
        // Back online first, then a 403 carrying ACCOUNT_BLOCKED goes offline and exposes the
        // server's message.
        beat(200); beat(403, """{"error":{"code":"ACCOUNT_BLOCKED","message":"Compte suspendu"}}""")
        assertFalse(vm.online.value)
        assertEquals("Compte suspendu", vm.blockedMessage.value)
    }

    @Test
    fun noRouteWhileOwnPositionIsUnknown() {
        val saved = System.getProperty("massyca.osrmUrl")
        // osrmUrl is pointed at the mock server so that any route request would be recorded; the
        // finally block restores the property.
        System.setProperty("massyca.osrmUrl", Config.BASE_URL)
        try {
            val vm = CourierViewModel(app)
            // The heartbeat's second coordinate is null, so the courier's own position stays
            // unknown.
            val beat = vm.heartbeat(14.7, null); until { beat.isCompleted }
            val load = vm.loadRoute(14.8, -17.5); until { load.isCompleted }
            assertNull(vm.route.value)
            assertTrue(backend.requests.none { it.path!!.startsWith("/route") })
        } finally {
            if (saved == null) System.clearProperty("massyca.osrmUrl") else System.setProperty("massyca.osrmUrl", saved)
        }
    }

    @Test
    fun adminOrdersFilterAndCountOverTheWholeList() {
        backend.on("GET /admin/orders", orders)
        val vm = AdminOrdersViewModel(app)
        runBlocking { vm.refresh() }
        // Sets the search text and the status filter, idles so the filtered list recomputes, and
        // returns the refs shown.
        fun shown(q: String, status: String = ""): List<String> {
            vm.search.value = q; vm.statusFilter.value = status; idle()
            return vm.filtered.value.map { it.ref }
        }
        // The ref search ignores case: ab12 finds MC-AB12.
        assertEquals(listOf("MC-AB12"), shown("ab12"))
        // Surrounding spaces are trimmed, and 0001 matches the customerSnapshot phone 770001.
        assertEquals(listOf("MC-AB12"), shown(" 0001 "))
        // 1234 matches the deliveryAddress phone 781234.
        assertEquals(listOf("MC-CD34"), shown("1234"))
        // mc- matches all three refs, and the PAID filter keeps two of them.
        assertEquals(listOf("MC-AB12", "MC-CD34"), shown("mc-", "PAID"))
        assertEquals(listOf("MC-EF56"), shown("", "CANCELLED"))
        // counts covers the whole list, not the filtered view left by the last call.
        assertEquals(mapOf("PAID" to 2, "CANCELLED" to 1), vm.counts())
    }

    @Test
    fun sameDaysDoesNotRefetch() {
        backend.on("GET /admin/stats", "{}")
        backend.on("GET /admin/audit", "[]")
        val vm = AdminDashboardViewModel(app)
        runBlocking { vm.refresh() }
        // Setting the same number of days sends no new request; the change to 7 fetches the stats
        // again.
        vm.setDays(30); idle()
        assertEquals(1, backend.got("GET /admin/stats").size)
        assertTrue(vm.stats.value is UiState.Success)
        vm.setDays(7)
        until { vm.stats.value is UiState.Success }
        assertEquals(2, backend.got("GET /admin/stats").size)
    }

    @Test
    fun orderMissingFromTheListIsNotFound() {
        backend.on("GET /admin/orders", orders)
        val vm = AdminOrderDetailViewModel(app)
        // MC-ZZ99 is not among the three listed orders, so loading the detail ends with the
        // not-found message.
        vm.load("MC-ZZ99")
        until { vm.loadError.value != null }
        assertEquals("Commande introuvable", vm.loadError.value)
    }

    @Test
    fun failedRefreshKeepsTheListShown() {
        backend.on("GET /admin/orders", orders)
        val vm = AdminOrdersViewModel(app)
        runBlocking { vm.refresh() }
        val shown = vm.state.value
        backend.on("GET /admin/orders", """{"error":{"message":"Panne"}}""", 500, raw = true)
        // The second refresh fails with a 500 and must leave the earlier Success with three orders
        // in place.
        runBlocking { vm.refresh() }
        assertEquals(shown, vm.state.value)
        assertEquals(3, (shown as UiState.Success).data.size)
    }
}
