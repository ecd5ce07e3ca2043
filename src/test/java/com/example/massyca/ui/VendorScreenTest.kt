/*
 * Signs in as a vendor through /me and checks the vendor screen against canned orders and wallet
 * answers. The screen must show the wallet balance, the order reference, an "item × quantity" line
 * and the French label for the PAID status.
 */
package com.example.massyca.ui

import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import com.example.massyca.Backend
import com.example.massyca.waitForText
import com.example.massyca.MainActivity
import com.example.massyca.ui.components.fmtMoney
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class VendorScreenTest {
    private val backend = Backend(token = "t1")
    private val rule = createAndroidComposeRule<MainActivity>()
    @get:Rule val chain: RuleChain = RuleChain.outerRule(backend).around(rule)

    init {
        backend.on("GET /me", """{"_id":"u1","role":"vendor"}""")
        backend.on("GET /vendor/orders", """[{"orderRef":"MS-7","status":"PAID","total":5000,"items":[{"name":"Savon","qty":2}]}]""")
        backend.on("GET /vendor/wallet", """{"balance":12500}""")
    }

    @Test
    fun showsBalanceAndOrders() {
        // The expected balance text comes from fmtMoney, so the money format is not fixed in the
        // test.
        rule.waitForText("MS-7", fmtMoney(12500))
        rule.onNodeWithText("Savon × 2").assertExists()
        // PAID is shown as "Payée", the same label the admin parser gives.
        rule.onNodeWithText("Payée").assertExists()
    }
}
