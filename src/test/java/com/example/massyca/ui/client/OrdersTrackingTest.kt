/*
 * Signs in as a client and follows an order from the orders tab to its tracking screen. The first
 * test checks the reception code shown there. The second test changes the tracking answer's
 * delivery point, reopens tracking through ClientViewModel, and finds the osmdroid marker by
 * walking the window's view tree. The marker must then move to the new latitude.
 */
package com.example.massyca.ui.client

import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import android.view.View
import android.view.ViewGroup
import androidx.core.view.children
import androidx.lifecycle.ViewModelProvider
import com.example.massyca.Backend
import com.example.massyca.ClientViewModel
import com.example.massyca.WAIT_MS
import com.example.massyca.waitForText
import com.example.massyca.MainActivity
import okhttp3.mockwebserver.MockResponse
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.osmdroid.views.MapView
import org.osmdroid.views.overlay.Marker
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class OrdersTrackingTest {
    private val backend = Backend(token = "t1")
    private val rule = createAndroidComposeRule<MainActivity>()
    @get:Rule val chain: RuleChain = RuleChain.outerRule(backend).around(rule)

    init {
        backend.on("GET /me", """{"_id":"u1","role":"client"}""")
        backend.on("GET /me/orders", """[{"ref":"MC-1001","status":"PAID","total":12500}]""")
        backend.on("GET /order-tracking/MC-1001",
            """{"ref":"MC-1001","status":"PAID","fulfillments":[{},{"deliveryConfirmation":{"code":"4821"}}]}""")
    }

    @Test fun ordersLeadToTrackingWithTheReceptionCode() {
        rule.waitForText("Commandes")
        rule.onNodeWithText("Commandes").performClick()
        rule.waitForText("MC-1001")
        rule.onNodeWithText("MC-1001").performClick()
        rule.waitForText("4821")
        rule.onNodeWithText("Code de réception").assertExists()
    }

    @Test fun theMapMarkerFollowsAMovedDeliveryPlace() {
        // The handler reads this variable on every request, so changing it changes the next
        // answer.
        var lat = 0.39
        backend.handle("GET /order-tracking/MC-1001") {
            MockResponse().setBody("""{"data":{"ref":"MC-1001","status":"PAID","deliveryAddress":{"geo":{"lat":$lat,"lng":9.45}}}}""")
        }
        rule.waitForText("Commandes")
        rule.onNodeWithText("Commandes").performClick()
        rule.waitForText("MC-1001")
        rule.onNodeWithText("MC-1001").performClick()
        // Waits until the first marker stands at the first latitude.
        rule.waitUntil(WAIT_MS) { marker()?.position?.latitude == 0.39 }
        lat = 0.41
        // Fetches tracking again directly, without going back through the screens.
        ViewModelProvider(rule.activity)[ClientViewModel::class.java].openTracking("MC-1001")
        rule.waitUntil(WAIT_MS) { marker()?.position?.latitude == 0.41 }
    }

    /**
     * Depth-first search of the view tree that collects every MapView, including nested ones.
     */
    private fun maps(v: View): List<MapView> =
        if (v is MapView) listOf(v) else (v as? ViewGroup)?.children?.flatMap { maps(it) }?.toList().orEmpty()

    /**
     * The first Marker overlay of the first map found, or null while no map or marker exists yet.
     */
    private fun marker() = maps(rule.activity.window.decorView).firstOrNull()?.overlays?.filterIsInstance<Marker>()?.firstOrNull()
}
