/*
 * Drives a full cash-on-delivery checkout through the UI against a local Backend, then checks the
 * order body the app posted. The RuleChain starts the backend, with token t1 stored, before the
 * activity launches. The init block registers every route the flow needs before either rule runs.
 */
package com.example.massyca

import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** A cash-on-delivery order placed from the cart opens the tracking of the server's ref. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w400dp-h2400dp")
class CheckoutTest {
    private val backend = Backend(token = "t1")
    private val rule = createAndroidComposeRule<MainActivity>()
    /**
     * Backend must be the outer rule so that the base URL and the token are in place when the
     * compose rule creates MainActivity.
     */
    @get:Rule val chain: RuleChain = RuleChain.outerRule(backend).around(rule)

    init {
        backend.on("GET /me", """{"_id":"u1","role":"client"}""")
        // One line of two at 1000 gives a subtotal and a total of 2000.
        backend.on("GET /cart", """{"items":[{"_id":"l1","qty":2,"product":{"name":"Savon","price":1000}}],"totals":{"subtotal":2000,"total":2000}}""")
        backend.on("POST /orders", """{"ref":"MC-2001","status":"PENDING"}""")
        backend.on("GET /order-tracking/MC-2001", """{"ref":"MC-2001","status":"PENDING"}""")
    }

    @Test fun cashOnDeliveryOrderEndsOnItsTracking() {
        rule.waitForText("Panier")
        rule.onNodeWithText("Panier").performClick()
        rule.waitForText("Passer la commande")
        rule.onNodeWithText("Passer la commande").performClick()
        rule.waitForText("Confirmer la commande")
        // Picks the delivery zone by part of its label; the assertion below expects it to be sent
        // as the slug libreville-centre.
        rule.onNodeWithText("Libreville centre", substring = true).performClick()
        rule.onNodeWithText("Quartier").performTextInput("Nzeng-Ayong")
        rule.onNodeWithText("Adresse (rue, immeuble, repère)").performTextInput("Rue des Manguiers")
        rule.onNodeWithText("Téléphone du destinataire").performTextInput("077000000")
        rule.onNodeWithText("Confirmer la commande").performClick()
        rule.waitForText("Suivi de commande")
        rule.waitForText("MC-2001")

        // single() also checks that the order was posted exactly once.
        val body = backend.got("POST /orders").single().json()
        val addr = body.getJSONObject("deliveryAddress")
        assertEquals("CASH_ON_DELIVERY", body.getString("paymentMethod"))
        // The test never touches the slot, so MORNING is what the form sends without a choice.
        assertEquals("MORNING", body.getString("deliverySlot"))
        // A cash-on-delivery order must not carry an installmentPlan key at all.
        assertFalse(body.has("installmentPlan"))
        assertEquals(listOf("libreville-centre", "Nzeng-Ayong", "Rue des Manguiers", "077000000"),
            listOf("zone", "quartier", "line1", "recipientPhone").map { addr.getString(it) })
    }
}
