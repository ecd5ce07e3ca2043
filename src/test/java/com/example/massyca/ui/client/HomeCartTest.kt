/*
 * Runs the client home feed and the cart against handlers that keep one cart line in the qty and
 * coupon fields. cart() builds every cart answer from those two fields, and the PATCH, DELETE and
 * coupon handlers change them before answering. Each step is therefore checked against what the
 * server applied. The home test starts with no categories or products answers, then registers them
 * and retries. The tests run on a 400 × 2400 dp screen.
 */
package com.example.massyca.ui.client

import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import com.example.massyca.Backend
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
import org.robolectric.annotation.Config

/** The home feed and the cart, as the client app joins them. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w400dp-h2400dp")
class HomeCartTest {
    private val backend = Backend()
    private val rule = createAndroidComposeRule<MainActivity>()
    @get:Rule val chain: RuleChain = RuleChain.outerRule(backend).around(rule)

    /**
     * Used both for the feed and for the cart line, so the same product appears in both.
     */
    private fun product(name: String) = """{"_id":"$name","slug":"$name","name":"$name","price":5000}"""
    private fun feed() {
        backend.on("GET /categories", """[{"_id":"c1","slug":"mode","name":"Mode"}]""")
        backend.handle("GET /products") {
            val sort = it.requestUrl!!.queryParameter("sort")
            // Sorting by rating gives "Pagne wax", and any other sort gives "Sac raphia", so the
            // two product sections show different names.
            MockResponse().setBody("""{"data":[${product(if (sort == "rating") "Pagne wax" else "Sac raphia")}]}""")
        }
    }

    // Panier à une ligne ; le serveur applique quantité et coupon.
    private var qty = 1
    private var coupon: String? = null
    private fun cart(): MockResponse {
        // A quantity of 0 means an empty cart with no lines.
        val line = if (qty > 0) """{"_id":"l1","qty":$qty,"product":${product("Sac raphia")}}""" else ""
        // Any applied coupon takes 500 off. For example, qty 2 with a coupon gives subtotal 10000
        // and total 9500.
        val discount = if (coupon != null) 500 else 0
        // With no coupon, the template writes a literal JSON null.
        return MockResponse().setBody("""{"data":{"items":[$line],"coupon":${coupon?.let { """{"code":"$it"}""" }},
            "totals":{"subtotal":${5000 * qty},"discount":$discount,"total":${5000 * qty - discount}}}}""")
    }

    @Test fun homeShowsTheThreeSectionsAndRetriesWhenAllFail() {
        // Before feed() registers answers, every home request fails, so the error message is
        // shown.
        rule.waitForText("Connexion au serveur impossible. Vérifiez votre réseau.")
        feed()
        rule.onNodeWithText("Réessayer").performClick()
        // Waits for the category and both product sections after the retry.
        rule.waitForText("Mode", "Sac raphia", "Pagne wax")
    }

    init {
        // Le panier est chargé au démarrage de l'app.
        backend.handle("GET /cart") { cart() }
        // The new quantity is taken from the PATCH body.
        backend.handle("PATCH /cart/items/l1") { qty = it.json().getInt("qty"); cart() }
        // Removing the line empties the cart.
        backend.handle("DELETE /cart/items/l1") { qty = 0; cart() }
        backend.handle("POST /cart/coupon") {
            val code = it.json().getString("code")
            // Only BIENVENUE is accepted. Any other code gets a 400 whose message the screen must
            // show.
            if (code == "BIENVENUE") { coupon = code; cart() }
            else MockResponse().setResponseCode(400).setBody("""{"error":{"code":"COUPON_INVALID","message":"Code promo inconnu"}}""")
        }
    }

    @Test fun cartQuantityCouponAndRemoval() {
        rule.onNodeWithText("Panier").performClick()
        rule.waitForText("Mon panier · 1 article")
        // Goes through PATCH with qty 2.
        rule.onNodeWithText("+").performClick()
        rule.waitForText("Mon panier · 2 articles")
        rule.onNodeWithText("Code promo").performTextInput("FAUX")
        rule.onNodeWithText("Appliquer").performClick()
        rule.waitForText("Code promo inconnu")
        // Replaces the refused code in the same field.
        rule.onNodeWithText("FAUX").performTextReplacement("BIENVENUE")
        rule.onNodeWithText("Appliquer").performClick()
        rule.waitForText("Coupon BIENVENUE appliqué", "Remise (BIENVENUE)")
        // The first tap sends PATCH with qty 1. The next tap, made at quantity 1, removes the line
        // with DELETE.
        rule.onNodeWithText("−").performClick()
        rule.waitForText("Mon panier · 1 article")
        rule.onNodeWithText("−").performClick()
        rule.waitForText("Votre panier est vide")
        // Exactly two PATCHes (2, then 1) and one DELETE, so going below 1 never sends a PATCH.
        assertEquals(listOf(2, 1), backend.got("PATCH /cart/items/l1").map { it.json().getInt("qty") })
        assertEquals(1, backend.got("DELETE /cart/items/l1").size)
    }
}
