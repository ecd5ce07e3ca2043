/*
 * Keeps a vendor's orders, wallet balance, logo URL and last error in state flows for observers.
 * start() loads the data, opens a realtime connection whose callback reloads it, and fetches the
 * logo once. refresh() does the fetching for both paths, and the connection is disconnected when
 * the view model is cleared.
 */
package com.example.massyca

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.example.massyca.data.Api
import com.example.massyca.data.Realtime
import com.example.massyca.data.TokenStore
import com.example.massyca.data.VendorOrder
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch

class VendorViewModel(app: Application) : AndroidViewModel(app) {
    /** Read when used, so an account signed in since this view model was made is the one loaded. */
    private val token: String? get() = TokenStore.get(getApplication())
    val orders = MutableStateFlow<List<VendorOrder>>(emptyList())
    val balance = MutableStateFlow(0)
    val error = MutableStateFlow<String?>(null)
    /** Vendor store logo URL. */
    val logo = MutableStateFlow<String?>(null)
    private var realtime: Realtime? = null

    fun start() {
        load()
        // Without a token, load still runs but refresh returns early, and no connection or logo
        // fetch starts.
        val t = token ?: return
        realtime?.disconnect()
        realtime = Realtime(t, { load() }).also { it.connect() }
        loadProfile(t)
    }

    private fun loadProfile(t: String): Job = viewModelScope.launch {
        // Logo failures are ignored.
        try {
            logo.value = Config.imageUrl(Api.vendorProfile(t).logo)
        } catch (e: Exception) {
        }
    }

    fun load(): Job = viewModelScope.launch { refresh() }

    suspend fun refresh() {
        val t = token ?: return
        try {
            orders.value = Api.vendorOrders(t)
            // Balance is fetched only after orders succeed. A failure leaves earlier values in
            // place, and a later success never resets error.
            balance.value = Api.vendorWallet(t)
        } catch (e: Exception) {
            error.value = e.message
        }
    }

    override fun onCleared() {
        realtime?.disconnect()
        super.onCleared()
    }
}
