package com.example.massyca

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.example.massyca.data.Api
import com.example.massyca.data.Cart
import com.example.massyca.data.Category
import com.example.massyca.data.OrderSummary
import com.example.massyca.data.Product
import com.example.massyca.data.Realtime
import com.example.massyca.data.ShopApi
import com.example.massyca.data.TokenStore
import com.example.massyca.data.TrackingOrder
import com.example.massyca.data.UiState
import com.example.massyca.data.toUiState
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.launch

/**
 * ViewModel du client : accueil, panier, commandes et suivi de commande
 * mis à jour en temps réel.
 */
class ClientViewModel(app: Application) : AndroidViewModel(app) {

    /**
     * The guest cart token goes with every cart call, alongside the optional auth token. It is read
     * when used, so the new one after [resetCart] replaces the old.
     */
    private val cartToken get() = TokenStore.cartToken(getApplication())
    private fun auth(): String? = TokenStore.get(getApplication())
    val isLoggedIn get() = auth() != null

    // Accueil
    val categories = MutableStateFlow<UiState<List<Category>>>(UiState.Loading)
    val popular = MutableStateFlow<UiState<List<Product>>>(UiState.Loading)
    val bestsellers = MutableStateFlow<UiState<List<Product>>>(UiState.Loading)

    // Panier (commun aux vues)
    val cart = MutableStateFlow<Cart?>(null)
    /**
     * Started eagerly so the badge has a value at once; a null cart counts as 0.
     */
    val cartCount: StateFlow<Int> = cart.map { it?.count ?: 0 }
        .stateIn(viewModelScope, SharingStarted.Eagerly, 0)
    val cartBusy = MutableStateFlow(false)

    /** Message affiché dans une snackbar. */
    val snack = MutableStateFlow<String?>(null)

    // Mes commandes + suivi
    val orders = MutableStateFlow<UiState<List<OrderSummary>>>(UiState.Loading)
    val tracking = MutableStateFlow<TrackingOrder?>(null)

    private var realtime: Realtime? = null

    /** Lance les chargements initiaux et la connexion temps réel. */
    fun start() {
        loadHome()
        loadCart()
        loadOrders()
        connectRealtime()
    }

    private fun connectRealtime() {
        // Drop any existing connection first, so repeated calls never leave two live connections
        // and signing out closes the signed-in one.
        realtime?.disconnect()
        // Only a signed-in user gets a live connection; without a token nothing new is opened.
        val t = auth() ?: return
        realtime = Realtime(t, { onRealtime() }).also { it.connect() }
    }

    /** Recharge panier et commandes et reconnecte le temps réel quand l’utilisateur se connecte/déconnecte. */
    fun onAuthChanged() {
        loadCart()
        loadOrders()
        connectRealtime()
    }

    /** Resynchronise les commandes et le suivi ouvert dès qu’un changement arrive. */
    private fun onRealtime() {
        loadOrders()
        // Refetch the open tracking by its ref so the shown order reflects the change; nothing is
        // fetched when no tracking is open.
        tracking.value?.ref?.let { openTracking(it) }
    }

    // ---- Accueil ----

    fun loadHome() {
        // Three independent launches so one failing section never blocks the others.
        viewModelScope.launch {
            categories.value = UiState.Loading
            categories.value = try { ShopApi.categories().toUiState() } catch (e: Exception) { UiState.Error(e.message ?: "Erreur") }
        }
        viewModelScope.launch {
            popular.value = UiState.Loading
            popular.value = try { ShopApi.products(sort = "newest", limit = 10).items.toUiState() }
            catch (e: Exception) { UiState.Error(e.message ?: "Erreur") }
        }
        viewModelScope.launch {
            bestsellers.value = UiState.Loading
            bestsellers.value = try { ShopApi.products(sort = "rating", limit = 10).items.toUiState() }
            catch (e: Exception) { UiState.Error(e.message ?: "Erreur") }
        }
    }

    // ---- Panier ----

    fun loadCart() = viewModelScope.launch {
        // On failure the previous cart value is kept.
        try { cart.value = ShopApi.getCart(cartToken, auth()) } catch (_: Exception) { /* silencieux */ }
    }

    fun addToCart(productId: String, qty: Int = 1, onDone: (() -> Unit)? = null) = viewModelScope.launch {
        // Reset in finally, so the busy flag clears even when the call throws.
        cartBusy.value = true
        try {
            cart.value = ShopApi.addItem(cartToken, auth(), productId, qty)
            snack.value = "Ajouté au panier"
            // Runs only after the item was added successfully.
            onDone?.invoke()
        } catch (e: Exception) {
            snack.value = e.message ?: "Erreur"
        } finally { cartBusy.value = false }
    }

    fun updateQty(itemId: String, qty: Int) = viewModelScope.launch {
        cartBusy.value = true
        try {
            // A quantity of zero or less deletes the line instead of updating it; removeLine
            // relies on this.
            cart.value = if (qty <= 0) ShopApi.removeItem(cartToken, auth(), itemId)
            else ShopApi.updateItem(cartToken, auth(), itemId, qty)
        } catch (e: Exception) { snack.value = e.message ?: "Erreur" }
        finally { cartBusy.value = false }
    }

    fun removeLine(itemId: String) = updateQty(itemId, 0)

    fun applyCoupon(code: String, onError: (String) -> Unit) = viewModelScope.launch {
        try { cart.value = ShopApi.applyCoupon(cartToken, auth(), code) }
        catch (e: Exception) { onError(e.message ?: "Coupon invalide") }
    }

    fun removeCoupon() = viewModelScope.launch {
        try { cart.value = ShopApi.removeCoupon(cartToken, auth()) } catch (_: Exception) {}
    }

    /** Repart sur un panier vide. */
    fun resetCart() {
        TokenStore.clearCart(getApplication())
        cart.value = null
    }

    // ---- Commandes & suivi ----

    fun loadOrders() = viewModelScope.launch {
        val t = auth()
        // Guests get Empty rather than Error, and no request is sent.
        if (t == null) { orders.value = UiState.Empty; return@launch }
        orders.value = UiState.Loading
        orders.value = try { Api.myOrders(t).toUiState() }
        catch (e: Exception) { UiState.Error(e.message ?: "Erreur") }
    }

    fun openTracking(ref: String) = viewModelScope.launch {
        try { tracking.value = Api.tracking(ref) } catch (e: Exception) { snack.value = e.message }
    }

    fun closeTracking() { tracking.value = null }

    fun consumeSnack() { snack.value = null }

    fun authToken() = auth()
    fun guestCartToken() = cartToken

    override fun onCleared() {
        realtime?.disconnect()
        super.onCleared()
    }
}
