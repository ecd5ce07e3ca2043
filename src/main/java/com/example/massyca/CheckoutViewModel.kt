/*
 * Runs checkout. submit creates an order through ShopApi; mobile-money orders left in
 * PENDING_PAYMENT then go to runPayment, which starts the payment and polls its status.
 * retryPayment sends an existing order reference through the same runPayment path. The UI watches
 * four state flows: submitting marks work in progress, paying holds the active PayInfo, error
 * holds a message and result holds the final CheckoutResult. reset clears the outcome flows before
 * a new attempt.
 */
package com.example.massyca

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.example.massyca.data.PayInfo
import com.example.massyca.data.ShopApi
import com.example.massyca.data.TokenStore
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch

class CheckoutViewModel(app: Application) : AndroidViewModel(app) {

    /**
     * Read once at construction, so every order from this view model uses the same cart token.
     */
    private val cartToken: String = TokenStore.cartToken(app)
    private fun auth(): String? = TokenStore.get(getApplication())

    val submitting = MutableStateFlow(false)
    val paying     = MutableStateFlow<PayInfo?>(null)   // infos du paiement en cours
    val error      = MutableStateFlow<String?>(null)
    val result     = MutableStateFlow<CheckoutResult?>(null)

    /** Réinitialise l'état (ex. avant de réessayer après un échec). */
    fun reset() {
        // submitting is left untouched, so calling reset during a payment does not hide the busy
        // state.
        result.value = null
        error.value = null
        paying.value = null
    }

    /** Crée la commande puis, si paiement mobile, lance le paiement et suit le résultat. */
    fun submit(
        paymentMethod: String,
        zone: String,
        quartier: String,
        line1: String,
        indications: String?,
        recipientPhone: String,
        geoLat: Double?,
        geoLng: Double?,
        deliverySlot: String,
        installmentPlan: Int?,
        momoPhone: String,
    ): Job = viewModelScope.launch {
        // Without an auth token no request is sent, result becomes Auth, and submitting never
        // turns true.
        val a = auth() ?: run {
            result.value = CheckoutResult.Auth("Connectez-vous pour finaliser.")
            return@launch
        }
        error.value = null; submitting.value = true
        try {
            val o = ShopApi.createOrder(
                a, cartToken, paymentMethod, zone, quartier, line1, indications,
                recipientPhone, geoLat, geoLng, deliverySlot, installmentPlan
            )
            // Only mobile money orders in PENDING_PAYMENT need payment; any other method or status
            // counts as success straight away.
            if (paymentMethod == "MOBILE_MONEY" && o.status == "PENDING_PAYMENT") {
                // A blank momoPhone falls back to the recipient phone. submitting stays true here
                // because runPayment's finally clears it.
                runPayment(a, o.ref, momoPhone.ifBlank { recipientPhone })
            } else {
                result.value = CheckoutResult.Success(o.ref)
                submitting.value = false
            }
        } catch (e: Exception) {
            error.value = e.message ?: "Échec de la commande"; submitting.value = false
        }
    }

    /** Relance un paiement pour une commande déjà créée (échec / retry). */
    fun retryPayment(ref: String, momoPhone: String, fallbackPhone: String): Job = viewModelScope.launch {
        // Without an auth token this returns and changes no state.
        val a = auth() ?: return@launch
        runPayment(a, ref, momoPhone.ifBlank { fallbackPhone })
    }

    private suspend fun runPayment(a: String, ref: String, phone: String) {
        error.value = null; submitting.value = true
        try {
            // paying keeps the PayInfo shown during polling and is cleared on every outcome.
            paying.value = ShopApi.payOrder(a, ref, phone)
            // Suivi du statut jusqu'au résultat final ou à l'expiration du délai
            val outcome = pollUntilFinal(a, ref)
            paying.value = null
            // TIMEOUT, or any other value, maps to Pending, so a payment still waiting is not
            // reported as failed.
            result.value = when (outcome) {
                "PAID" -> CheckoutResult.Success(ref)
                "PAYMENT_REJECTED" -> CheckoutResult.Failed(
                    ref, "Paiement refusé (code erroné, solde insuffisant ou délai dépassé)."
                )
                else -> CheckoutResult.Pending(ref)
            }
        } catch (e: Exception) {
            // A thrown error sets only error, not result, so the order reference is not passed to
            // the UI here.
            paying.value = null
            error.value = e.message ?: "Échec du paiement"
        } finally {
            submitting.value = false
        }
    }

    // Interroge toutes les 4 s pendant 2 min max ; retourne le statut final ou TIMEOUT (paiement encore en attente).
    private suspend fun pollUntilFinal(a: String, ref: String): String {
        // With a 120 s deadline and 4 s pauses, there are at most about 30 checks. Each status
        // call also uses up time.
        val deadline = System.currentTimeMillis() + 120_000
        while (System.currentTimeMillis() < deadline) {
            // A failed status call is ignored, and polling tries again after the next delay.
            try {
                val s = ShopApi.paymentStatus(a, ref)
                if (s.orderStatus == "PAID") return "PAID"
                if (s.orderStatus == "PAYMENT_REJECTED") return "PAYMENT_REJECTED"
            } catch (e: Exception) {
                // erreur ponctuelle : on réessaie au prochain tour
            }
            delay(4_000)
        }
        return "TIMEOUT"
    }
}
