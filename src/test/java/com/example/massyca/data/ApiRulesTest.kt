/*
 * Sends Api and AdminApi requests to the Backend rule's mock server and checks how they turn error
 * answers into exceptions. It also checks how tracking chooses a code and a courier, and how
 * TokenStore keeps the guest cart token. failures gives the same error answer to one route of each
 * client and collects the exception class and message for both. One assertion per case can then
 * require the two clients to agree.
 */
package com.example.massyca.data

import android.app.Application
import androidx.test.core.app.ApplicationProvider
import com.example.massyca.Backend
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ApiRulesTest {
    /**
     * A JUnit rule. on registers a canned answer for a "METHOD path" key, and got returns the
     * requests received on that key.
     */
    @get:Rule val backend = Backend()

    /** What each of Api and AdminApi throws for one error answer: class name and message. */
    private fun failures(status: Int, body: String): List<String> {
        // Both routes get the same status and body, so any difference in the result comes from the
        // client code alone.
        backend.on("GET /me", body, status, raw = true)
        backend.on("GET /admin/orders", body, status, raw = true)
        return listOf(
            runCatching { runBlocking { Api.me("t") } },
            runCatching { runBlocking { AdminApi.orders("t") } },
        ).map { r -> r.exceptionOrNull()!!.let { "${it.javaClass.simpleName}: ${it.message}" } }
    }

    @Test
    fun errorAnswersBecomeTheServersMessageOrBlockedException() {
        fun both(s: String) = listOf(s, s)
        assertEquals(both("RuntimeException: Stock épuisé"), failures(400, """{"error":{"message":"Stock épuisé"}}"""))
        // A blank server message falls back to "Erreur" followed by the HTTP status.
        assertEquals(both("RuntimeException: Erreur 500"), failures(500, """{"error":{"message":" "}}"""))
        // With no error object at all, the status fallback applies the same way.
        assertEquals(both("RuntimeException: Erreur 502"), failures(502, "{}"))
        // A 403 with the code ACCOUNT_BLOCKED becomes BlockedException, and the server's message
        // is kept.
        assertEquals(both("BlockedException: Compte bloqué"),
            failures(403, """{"error":{"code":"ACCOUNT_BLOCKED","message":"Compte bloqué"}}"""))
        // ACCOUNT_DISABLED is also treated as blocked. With no message, the text falls back to the
        // status.
        assertEquals(both("BlockedException: Erreur 403"), failures(403, """{"error":{"code":"ACCOUNT_DISABLED"}}"""))
        // A 403 with any other code stays a plain RuntimeException, so the code decides whether
        // the account is blocked, not the status.
        assertEquals(both("RuntimeException: Interdit"), failures(403, """{"error":{"code":"FORBIDDEN","message":"Interdit"}}"""))
    }

    @Test
    fun trackingTakesTheFirstNonBlankCodeAndTheFirstCourier() {
        // The first fulfillment has a blank code and no courier. The expected values come from the
        // second one, and the third is never used.
        backend.on("GET /order-tracking/MC-1", """{"ref":"MC-1","fulfillments":[
            {"deliveryConfirmation":{"code":" "}},
            {"deliveryConfirmation":{"code":"4821"},"courier":{"name":"Awa"}},
            {"deliveryConfirmation":{"code":"9999"},"courier":{"name":"Moussa"}}]}""")
        val t = runBlocking { Api.tracking("MC-1") }
        assertEquals("4821", t.code)
        assertEquals("Awa", t.courier?.name)
    }

    @Test
    fun guestCartTokenIsStableUntilClearCart() {
        val app = ApplicationProvider.getApplicationContext<Application>()
        // Reading the token twice gives the same value. After clearCart a new token is issued, and
        // that one then stays stable in turn.
        val first = TokenStore.cartToken(app)
        assertEquals(first, TokenStore.cartToken(app))
        TokenStore.clearCart(app)
        val next = TokenStore.cartToken(app)
        assertNotEquals(first, next)
        assertEquals(next, TokenStore.cartToken(app))
    }
}
