package com.example.massyca.ui.client

import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import com.example.massyca.Backend
import com.example.massyca.waitForText
import com.example.massyca.MainActivity
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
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
}
