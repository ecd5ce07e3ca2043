/*
 * Checks how the app starts with a stored token, t-stored. The abstract base builds the backend
 * and the compose rule, and each subclass supplies the raw /me body and its HTTP status. An admin
 * answer must open the admin screens. A 401 must show the guest home and remove the stored token.
 */
package com.example.massyca

import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.test.core.app.ApplicationProvider
import com.example.massyca.data.TokenStore
import org.junit.Assert.assertNull
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The start restores the stored session: /me decides which app opens. */
abstract class SessionRestoreTest(me: String, status: Int) {
    protected val backend = Backend(token = "t-stored")
    protected val rule = createAndroidComposeRule<MainActivity>()
    @get:Rule val chain: RuleChain = RuleChain.outerRule(backend).around(rule)

    /**
     * raw = true because each subclass passes the complete body, data or error envelope included.
     */
    init { backend.on("GET /me", me, status, raw = true) }
}

@RunWith(RobolectricTestRunner::class)
class AdminSessionRestoreTest : SessionRestoreTest("""{"data":{"_id":"a1","role":"admin"}}""", 200) {
    @Test fun adminTokenOpensTheAdminApp() = rule.waitForText("Tableau de bord", "Commandes")
}

@RunWith(RobolectricTestRunner::class)
class RefusedSessionRestoreTest : SessionRestoreTest("""{"error":{"code":"UNAUTHORIZED","message":"Session expirée"}}""", 401) {
    @Test fun refusedTokenFallsBackToTheGuestHome() {
        rule.waitForText("Accueil", "Boutique")
        // The refused token must also be removed from storage, not only ignored for this launch.
        assertNull(TokenStore.get(ApplicationProvider.getApplicationContext()))
    }
}
