/*
 * Holds the state for an admin screen showing one order and the couriers that can be assigned to
 * it, all exposed as state flows. load stores the order ref and fetches the order. Each action
 * goes through mutate, which calls the API with the stored ref and then reloads the order. When no
 * token is stored, loads and actions return without doing anything.
 */
package com.example.massyca.ui.admin

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.example.massyca.data.AdminApi
import com.example.massyca.data.AdminOrderDetail
import com.example.massyca.data.CourierLite
import com.example.massyca.data.TokenStore
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch

class AdminOrderDetailViewModel(app: Application) : AndroidViewModel(app) {
    private val token = TokenStore.get(app)

    val order = MutableStateFlow<AdminOrderDetail?>(null)
    val busy = MutableStateFlow(false)
    val error = MutableStateFlow<String?>(null)
    val loadError = MutableStateFlow<String?>(null)

    // Couriers for assignment
    val couriers = MutableStateFlow<List<CourierLite>>(emptyList())
    val couriersLoading = MutableStateFlow(false)
    val couriersError = MutableStateFlow<String?>(null)

    /**
     * Set by load and read by reload and by every action, so load must be called first.
     */
    private var ref: String = ""

    fun load(orderRef: String) {
        ref = orderRef
        viewModelScope.launch { reload() }
    }

    private suspend fun reload() {
        val t = token ?: return
        loadError.value = null
        try {
            // Fetches the whole order list and keeps the first entry with a matching ref. If none
            // matches, order becomes null and loadError is set.
            order.value = AdminApi.orders(t).firstOrNull { it.ref == ref }
            if (order.value == null) loadError.value = "Commande introuvable"
        } catch (e: Exception) { loadError.value = e.message ?: "Erreur" }
    }

    fun loadCouriers(): Job = viewModelScope.launch {
        val t = token ?: return@launch
        couriersLoading.value = true
        couriersError.value = null
        // Emptied before the fetch, so a failed fetch leaves an empty list rather than an old one.
        couriers.value = emptyList()
        try {
            couriers.value = AdminApi.couriers(t, true)
        } catch (e: Exception) { couriersError.value = e.message ?: "Erreur" }
        couriersLoading.value = false
    }

    private fun mutate(block: suspend (String) -> Unit): Job = viewModelScope.launch {
        val t = token ?: return@launch
        busy.value = true
        error.value = null
        try {
            block(t)
            // Runs only if block succeeds. A failure in either step sets error, and busy is reset
            // in both cases.
            reload()
        } catch (e: Exception) {
            error.value = e.message ?: "Échec de l'action"
        }
        busy.value = false
    }

    fun assignCourier(fid: String, userId: String) = mutate { AdminApi.assignFulfillmentDelivery(it, ref, fid, userId) }
    fun confirmPickup(fid: String, code: String) = mutate { AdminApi.confirmPickup(it, ref, fid, code) }
    fun redispatch(fid: String) = mutate { AdminApi.redispatch(it, ref, fid) }
    fun refundOrder() = mutate { AdminApi.refundOrder(it, ref) }
    fun refundFulfillment(fid: String) = mutate { AdminApi.refundFulfillment(it, ref, fid) }
}
