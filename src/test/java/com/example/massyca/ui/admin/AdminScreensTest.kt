/*
 * Drives MainActivity as an admin against canned stats, audit, orders and couriers answers. The
 * dashboard test switches the stats period and checks the numbers and the request. The order tests
 * open the orders tab, filter the list by reference, and assign a courier to a fulfillment. That
 * last test checks both the POST body and the reload of the list that follows it.
 */
package com.example.massyca.ui.admin

import androidx.compose.ui.test.hasScrollAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isSelectable
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performTextInput
import com.example.massyca.Backend
import com.example.massyca.WAIT_MS
import com.example.massyca.waitForText
import com.example.massyca.MainActivity
import okhttp3.mockwebserver.MockResponse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class AdminScreensTest {
    private val backend = Backend(token = "t1")
    private val rule = createAndroidComposeRule<MainActivity>()
    @get:Rule val chain: RuleChain = RuleChain.outerRule(backend).around(rule)

    init {
        backend.on("GET /me", """{"_id":"u1","role":"admin"}""")
        // Echoes the days parameter into period and answers 777 orders for 7 days and 4242
        // otherwise, so the number shown tells which period was fetched.
        backend.handle("GET /admin/stats") { r ->
            val d = r.requestUrl!!.queryParameter("days")
            val n = if (d == "7") 777 else 4242
            MockResponse().setBody("""{"data":{"period":{"days":$d},"kpis":{"orders":{"current":$n}}}}""")
        }
        backend.on("GET /admin/audit", "[]")
        // Only MS-001 has a fulfillment, f1, so it is the only order a courier can be assigned to.
        backend.on("GET /admin/orders", """[{"ref":"MS-001","status":"PAID","fulfillments":[{"_id":"f1"}]},{"ref":"MS-002","status":"PAID"}]""")
        backend.on("GET /admin/couriers", """[{"id":"c1","name":"Paul"}]""")
        backend.on("POST /admin/orders/MS-001/fulfillments/f1/assign-delivery", "{}")
    }

    private fun openOrders() {
        // The bottom tab, not the KPI of the same name.
        val tab = hasText("Commandes") and isSelectable()
        // Waits for the tab to exist before clicking it, because the screen is still loading.
        rule.waitUntil(WAIT_MS) { rule.onAllNodes(tab).fetchSemanticsNodes().isNotEmpty() }
        rule.onNode(tab).performClick()
        // MS-002 on screen shows that the orders list has loaded.
        rule.waitForText("MS-002")
    }

    @Test
    fun dashboardShowsKpisOfChosenPeriod() {
        // 4242 is the answer for any period other than 7 days, so it appears under the default
        // 30-day period.
        rule.waitForText("4242")
        rule.onNodeWithText("Sur 30 jours").assertExists()
        rule.onNodeWithText("7 jours").performClick()
        rule.waitForText("777")
        rule.onNodeWithText("Sur 7 jours").assertExists()
        // Checks the server really received a 7-day request, not just that the screen changed.
        assertTrue(backend.got("GET /admin/stats").any { it.requestUrl!!.queryParameter("days") == "7" })
    }

    @Test
    fun ordersNarrowToSearchedRef() {
        openOrders()
        // Types into the only text field on the screen, the search box.
        rule.onNode(hasSetTextAction()).performTextInput("002")
        // Typing "002" must drop MS-001, whose reference does not contain it.
        rule.waitUntil(WAIT_MS) { rule.onAllNodesWithText("MS-001").fetchSemanticsNodes().isEmpty() }
        rule.onNodeWithText("MS-002").assertExists()
    }

    @Test
    fun assigningCourierPostsToFulfillmentAndReloads() {
        openOrders()
        rule.onNodeWithText("MS-001").performClick()
        // Waits for the scrollable order detail before scrolling it to the assign button.
        rule.waitUntil(WAIT_MS) { rule.onAllNodes(hasScrollAction()).fetchSemanticsNodes().isNotEmpty() }
        rule.onNode(hasScrollAction()).performScrollToNode(hasText("Assigner un livreur"))
        rule.onNodeWithText("Assigner un livreur").performClick()
        rule.waitForText("Paul")
        // Counts the list loads before the assignment, so a larger count later shows that the list
        // was reloaded.
        val loads = backend.got("GET /admin/orders").size
        rule.onNode(hasScrollAction()).performScrollToNode(hasText("Paul"))
        rule.onNodeWithText("Paul").performClick()
        // waitForIdle lets the main looper run the view model's continuation after the POST.
        rule.waitUntil(WAIT_MS) { rule.waitForIdle(); backend.got("GET /admin/orders").size > loads }
        val post = backend.got("POST /admin/orders/MS-001/fulfillments/f1/assign-delivery").single()
        // The courier's id from /admin/couriers is sent as userId.
        assertTrue(post.body.readUtf8().contains("\"userId\":\"c1\""))
    }
}
