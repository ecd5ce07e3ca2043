/*
 * Runs MainActivity as a delivery user through the Compose test rule, with the mock server as the
 * outer rule. The handlers share the accepted flag and the list of received requests. The accept
 * POST moves the job from offers to the round (tournee), and a received confirm POST removes it
 * from the round. Each reload therefore shows the round one step further along. The second test
 * points OSRM at the mock server and watches CourierViewModel.route fill after a heartbeat and
 * clear after delivery.
 */
package com.example.massyca.ui

import android.os.Looper
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.lifecycle.ViewModelProvider
import com.example.massyca.Backend
import com.example.massyca.CourierViewModel
import com.example.massyca.WAIT_MS
import com.example.massyca.waitForText
import com.example.massyca.MainActivity
import com.example.massyca.json
import okhttp3.mockwebserver.MockResponse
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** The courier's round: offers and stops from the server, accept, confirm with the client's code. */
@RunWith(RobolectricTestRunner::class)
class CourierScreenTest {
    private val backend = Backend(token = "t-courier")
    private val rule = createAndroidComposeRule<MainActivity>()
    /**
     * The backend wraps the activity rule, so the server is up before the activity starts and
     * stays up until it is torn down.
     */
    @get:Rule val chain: RuleChain = RuleChain.outerRule(backend).around(rule)

    private var accepted = false
    /**
     * The object is left open without its closing brace. The offers handler closes it, and the
     * round handler first appends a status field and then closes it.
     */
    private val job = """{"orderRef":"MSY-7","fulfillmentId":"f1","items":[{"name":"Sac raphia","qty":1}],
        "deliveryAddress":{"zone":"Akanda","quartier":"Angondjé","line1":"Rue 12","geo":{"lat":3.0,"lng":4.0}}"""

    init {
        backend.on("GET /me", """{"_id":"d1","role":"delivery"}""")
        backend.on("POST /delivery/heartbeat", "{}")
        // Runs on every request, so offers is empty as soon as the job has been accepted.
        backend.handle("GET /delivery/offers") { MockResponse().setBody("""{"data":[${if (accepted) "" else "$job}"}]}""") }
        backend.handle("GET /delivery/tournee") {
            // The job counts as delivered once any confirm POST has reached the server.
            val delivered = backend.got("POST /delivery/orders/MSY-7/fulfillments/f1/confirm").isNotEmpty()
            MockResponse().setBody("""{"data":[${if (accepted && !delivered) """$job,"status":"OUT_FOR_DELIVERY"}""" else ""}]}""")
        }
        // Sets the flag before answering, so the next offers and round reloads already see the
        // accepted job.
        backend.handle("POST /delivery/orders/MSY-7/fulfillments/f1/accept") { accepted = true; MockResponse().setBody("""{"data":{}}""") }
        backend.on("POST /delivery/orders/MSY-7/fulfillments/f1/confirm", "{}")
    }

    @Test fun acceptAnOfferThenConfirmItWithTheClientsCode() {
        rule.waitForText("En ligne")
        rule.waitForText("Accepter")
        // Zone and quartier are shown joined by a single space.
        rule.onNodeWithText("Akanda Angondjé").assertExists()
        rule.onNodeWithText("Accepter").performClick()
        rule.waitForText("Code client")
        rule.onNodeWithText("Code client").performTextInput("4821")
        rule.onNodeWithText("Confirmer la livraison").performClick()
        // Waits for the confirm request itself, then checks that its JSON body carries the code
        // that was typed.
        rule.waitUntil(WAIT_MS) { backend.got("POST /delivery/orders/MSY-7/fulfillments/f1/confirm").isNotEmpty() }
        assertEquals("4821", backend.got("POST /delivery/orders/MSY-7/fulfillments/f1/confirm")[0].json().getString("code"))
    }

    @Test fun theRouteToTheLastStopGoesOnceItIsDelivered() {
        // The current value is saved here and put back in finally, even when the test fails.
        val saved = System.getProperty("massyca.osrmUrl")
        System.setProperty("massyca.osrmUrl", backend.server.url("/").toString().trimEnd('/'))
        try {
            // Runs from the heartbeat position (lat 1, lng 2) to the stop's geo (lat 3, lng 4),
            // written longitude first.
            backend.on("GET /route/v1/driving/2.0,1.0;4.0,3.0",
                """{"code":"Ok","routes":[{"geometry":{"coordinates":[[2.0,1.0],[4.0,3.0]]}}]}""", raw = true)
            rule.waitForText("Accepter")
            rule.onNodeWithText("Accepter").performClick()
            rule.waitForText("Code client")
            // The provider is scoped to the activity, so this is the view model the screen uses.
            val vm = ViewModelProvider(rule.activity)[CourierViewModel::class.java]
            // Gives the courier a position, which becomes the route's start point.
            vm.heartbeat(1.0, 2.0)
            waitWithTheMainLooper { vm.route.value != null }
            rule.onNodeWithText("Code client").performTextInput("4821")
            rule.onNodeWithText("Confirmer la livraison").performClick()
            // After delivery the round is empty, so the route to that stop is cleared.
            waitWithTheMainLooper { vm.route.value == null }
        } finally {
            if (saved == null) System.clearProperty("massyca.osrmUrl") else System.setProperty("massyca.osrmUrl", saved)
        }
    }

    /** Waits for [done] while also running the main looper, where the route's answer comes back. */
    private fun waitWithTheMainLooper(done: () -> Boolean) =
        rule.waitUntil(WAIT_MS) { shadowOf(Looper.getMainLooper()).idle(); done() }
}

