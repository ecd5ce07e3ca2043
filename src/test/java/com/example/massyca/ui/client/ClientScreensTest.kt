/*
 * Runs MainActivity for a guest in ClientScreensTest and for a signed-in client in
 * ClientScreensSignedInTest. The guest tests cover search, adding to the cart, and signing in,
 * where the server message is shown when the credentials are wrong. The signed-in test checks that
 * logging out brings back the guest account screen.
 */
package com.example.massyca.ui.client

import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.lifecycle.ViewModelProvider
import com.example.massyca.Backend
import com.example.massyca.WAIT_MS
import com.example.massyca.waitForText
import com.example.massyca.ClientViewModel
import com.example.massyca.MainActivity
import okhttp3.mockwebserver.MockResponse
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ClientScreensTest {
    private val backend = Backend()
    private val rule = createAndroidComposeRule<MainActivity>()
    @get:Rule val chain: RuleChain = RuleChain.outerRule(backend).around(rule)

    /**
     * A default catalog for every test. The search test replaces it with a handler that answers
     * according to the query.
     */
    init { backend.on("GET /products", """[{"_id":"p1","slug":"sac","name":"Sac","price":5000}]""") }

    /**
     * Waits for the tab label to appear, then clicks it.
     */
    private fun tab(label: String) { rule.waitForText(label); rule.onNodeWithText(label).performClick() }

    @Test fun catalogShowsSearchResults() {
        backend.handle("GET /products") {
            // Only the exact query "robe" returns a product, so any other query shows an empty
            // list.
            val robe = it.requestUrl!!.queryParameter("q") == "robe"
            MockResponse().setBody("""{"data":[${if (robe) """{"slug":"robe","name":"Robe"}""" else ""}]}""")
        }
        tab("Boutique")
        rule.onNodeWithText("Rechercher un produit…").performTextInput("robe")
        rule.waitForText("Robe")
        // The last products request carried the typed text as q.
        assertEquals("robe", backend.got("GET /products").last().requestUrl!!.queryParameter("q"))
    }

    @Test fun addToCartFillsBadge() {
        backend.on("GET /products/sac", """{"_id":"p1","slug":"sac","name":"Sac","price":5000,"stock":3}""")
        backend.on("POST /cart/items", """{"items":[{"_id":"l1","qty":1}]}""")
        tab("Boutique")
        rule.waitForText("Sac")
        // Scrolls the product into view before clicking it, since the click needs it on screen.
        rule.onNodeWithText("Sac").performScrollTo().performClick()
        rule.waitForText("Ajouter au panier")
        rule.onNodeWithText("Ajouter au panier").performClick()
        rule.waitForText("Ajouté au panier")
        // The add request's productId is the product's _id, p1.
        assertEquals("p1", JSONObject(backend.got("POST /cart/items")[0].body.readUtf8()).getString("productId"))
        // The tab hides its icon (and badge) from semantics, so read the count the badge shows.
        assertEquals(1, ViewModelProvider(rule.activity)[ClientViewModel::class.java].cartCount.value)
    }

    /**
     * The same label first opens the form from the account tab, then submits it.
     */
    private fun signIn() {
        tab("Compte")
        rule.onNodeWithText("Se connecter").performClick()
        rule.onNodeWithText("E-mail").performTextInput("awa@massyca.ga")
        rule.onNodeWithText("Mot de passe").performTextInput("secret")
        rule.onNodeWithText("Se connecter").performClick()
    }

    @Test fun signInReturnsToAccountSignedIn() {
        backend.on("POST /auth/login", """{"token":"t1"}""")
        backend.on("GET /me", """{"_id":"u1","role":"client"}""")
        signIn()
        // The logout button only shows on a signed-in account screen.
        rule.waitForText("Se déconnecter")
    }

    @Test fun wrongPasswordShowsServerMessage() {
        // A 401 with an error body, registered raw like the other error answers.
        backend.on("POST /auth/login", """{"error":{"code":"INVALID_CREDENTIALS","message":"Identifiants invalides"}}""", status = 401, raw = true)
        signIn()
        rule.waitForText("Identifiants invalides")
        // The login form is still shown after the failure.
        rule.onNodeWithText("Connexion").assertIsDisplayed()
    }
}

@RunWith(RobolectricTestRunner::class)
class ClientScreensSignedInTest {
    private val backend = Backend(token = "t1")
    private val rule = createAndroidComposeRule<MainActivity>()
    @get:Rule val chain: RuleChain = RuleChain.outerRule(backend).around(rule)

    init { backend.on("GET /me", """{"_id":"u1","role":"client"}""") }

    @Test fun logoutReturnsToGuest() {
        // Waits until the tab exists, since the user is loaded from /me first.
        rule.waitUntil(WAIT_MS) { rule.onAllNodesWithText("Compte").fetchSemanticsNodes().isNotEmpty() }
        rule.onNodeWithText("Compte").performClick()
        rule.onNodeWithText("Se déconnecter").performClick()
        // After logout the guest's sign-in button is back.
        rule.onNodeWithText("Se connecter").assertIsDisplayed()
    }
}
