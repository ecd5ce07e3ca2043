/*
 * Keeps a courier session as observable flows, driven by a stored token. Login saves the token,
 * opens a realtime connection and loads offers and stops. The realtime connection, accept, reject
 * and confirm each call refresh to reload both lists. A blocked answer fills blockedMessage
 * instead of error. The position reported through heartbeat is the start point for loadRoute.
 */
package com.example.massyca

import android.app.Application

import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope

import com.example.massyca.data.Api
import com.example.massyca.data.BlockedException
import com.example.massyca.data.Offer
import com.example.massyca.data.Realtime
import com.example.massyca.data.Route
import com.example.massyca.data.Routing
import com.example.massyca.data.Stop
import com.example.massyca.data.TokenStore

import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch

class CourierViewModel(app: Application) : AndroidViewModel(app) {

    /**
     * Only one connection is kept. startRealtime disconnects the old one before replacing it, and
     * logout and onCleared disconnect it.
     */
    private var realtime: Realtime? = null

    /**
     * Starts from the stored token, so start can resume a session without a new login.
     */
    val token = MutableStateFlow<String?>(TokenStore.get(app))
    val online = MutableStateFlow(false)
    val offers = MutableStateFlow<List<Offer>>(emptyList())
    val stops = MutableStateFlow<List<Stop>>(emptyList())
    val error = MutableStateFlow<String?>(null)
    val loggingIn = MutableStateFlow(false)
    val myLat = MutableStateFlow<Double?>(null)
    val myLng = MutableStateFlow<Double?>(null)
    val route = MutableStateFlow<Route?>(null)
    val blockedMessage = MutableStateFlow<String?>(null)
    val avatar = MutableStateFlow<String?>(null)

    fun login(email: String, password: String): Job = viewModelScope.launch {
        loggingIn.value = true
        try {
            val t = Api.login(email.trim(), password)
            TokenStore.set(getApplication(), t)
            token.value = t
            error.value = null
            startRealtime(t)
            // refresh reads token.value, so the token must be set before this call, as done above.
            refresh()
        } catch (e: Exception) {
            error.value = e.message ?: "Connexion échouée"
        } finally {
            loggingIn.value = false
        }
    }

    fun logout() {
        TokenStore.set(getApplication(), null)
        token.value = null
        realtime?.disconnect()
        offers.value = emptyList(); stops.value = emptyList(); online.value = false
    }

    fun start() {
        // The stored token is read again, so an account signed in since this view model was made
        // is the one started, without the blocked message of an earlier session.
        token.value = TokenStore.get(getApplication()); blockedMessage.value = null
        val t = token.value ?: return
        startRealtime(t); refresh(); loadAvatar(t)
    }

    private fun loadAvatar(t: String): Job = viewModelScope.launch {
        try { avatar.value = Config.imageUrl(Api.me(t).avatar) } catch (_: Exception) {}
    }

    private fun startRealtime(t: String) {
        realtime?.disconnect()
        // The connection gets refresh as its first callback and a setter for blockedMessage as its
        // second.
        realtime = Realtime(t, { refresh() }, { msg -> blockedMessage.value = msg }).also { it.connect() }
    }

    fun refresh(): Job = viewModelScope.launch {
        val t = token.value ?: return@launch
        try {
            offers.value = Api.offers(t)
            // Offers are stored before the tour is fetched. If the tour call fails, offers holds
            // the new list while stops keeps the old one.
            stops.value = Api.tournee(t)
        } catch (e: BlockedException) {
            blockedMessage.value = e.message
        } catch (e: Exception) {
            error.value = e.message
        }
    }

    fun heartbeat(lat: Double?, lng: Double?): Job = viewModelScope.launch {
        // A null coordinate keeps the last known value. For example, heartbeat(48.8, null) changes
        // myLat only, and myLng keeps its earlier value.
        if (lat != null) myLat.value = lat
        if (lng != null) myLng.value = lng
        val t = token.value ?: return@launch
        // online tracks only the last heartbeat: true when it succeeds, false on any failure.
        try { Api.heartbeat(t, lat, lng); online.value = true }
        catch (e: BlockedException) { online.value = false; blockedMessage.value = e.message }
        catch (e: Exception) { online.value = false }
    }

    /** Calcule l'itinéraire routier de ma position vers la destination. */
    fun loadRoute(toLat: Double, toLng: Double): Job = viewModelScope.launch {
        val la = myLat.value; val lo = myLng.value
        route.value = try {
            // With either coordinate still unknown, no route is requested and route becomes null.
            // A routing failure also gives null.
            if (la != null && lo != null) Routing.route(la, lo, toLat, toLng) else null
        } catch (_: Exception) {
            null
        }
    }

    fun clearRoute() { route.value = null }

    fun accept(ref: String, fid: String) = run(ref) { t -> Api.accept(t, ref, fid) }
    fun reject(ref: String, fid: String) = run(ref) { t -> Api.reject(t, ref, fid) }
    fun confirm(ref: String, fid: String, code: String) = run(ref) { t -> Api.confirm(t, ref, fid, code) }

    /**
     * The list is reloaded only after the action succeeds. Any failure, including
     * BlockedException, goes to error and not to blockedMessage.
     */
    private fun run(ref: String, block: suspend (String) -> Unit): Job = viewModelScope.launch {
        val t = token.value ?: return@launch
        try { block(t); refresh() } catch (e: Exception) { error.value = e.message }
    }

    override fun onCleared() { realtime?.disconnect(); super.onCleared() }
}
