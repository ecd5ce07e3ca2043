package com.example.massyca

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.example.massyca.data.Api
import com.example.massyca.data.ShopApi
import com.example.massyca.data.TokenStore
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch

/**
 * État de session partagé app-wide : le JWT de l'usager (null = invité) et
 * son rôle. Restauré au lancement ; [ready] passe à vrai une fois le rôle résolu
 * (ou immédiatement s'il n'y a pas de jeton).
 */
class SessionViewModel(app: Application) : AndroidViewModel(app) {

    private val cartToken get() = TokenStore.cartToken(getApplication())   // transmis au login et à l'inscription

    val token = MutableStateFlow(TokenStore.get(app))
    val role = MutableStateFlow<String?>(null)
    val error = MutableStateFlow<String?>(null)
    val loggingIn = MutableStateFlow(false)
    val ready = MutableStateFlow(false)

    init {
        val t = token.value
        // Without a token there is no role to fetch, so the session is ready at once.
        if (t != null) resolveRole(t) else ready.value = true
    }

    /** Échange le JWT pour le rôle frais ; tout échec ⇒ déconnexion silencieuse. */
    private fun resolveRole(t: String) = viewModelScope.launch {
        try {
            role.value = Api.me(t).role
        } catch (e: Exception) {
            // Any failure, network errors included, clears the stored token, so the user restarts
            // as a guest.
            TokenStore.set(getApplication(), null)
            token.value = null
            role.value = null
        } finally {
            // Set on success and failure alike, so screens waiting on ready always proceed.
            ready.value = true
        }
    }

    fun login(email: String, password: String) = viewModelScope.launch {
        // Shared with register; the finally block always resets it.
        loggingIn.value = true
        try {
            val t = ShopApi.login(cartToken, email.trim(), password)
            val me = Api.me(t)          // rôle frais
            // Token and role are stored and published only after Api.me succeeds, so observers never
            // see a new token without its role; on failure both keep their previous values.
            TokenStore.set(getApplication(), t)
            token.value = t
            role.value = me.role
            error.value = null
        } catch (e: Exception) {
            error.value = e.message ?: "Connexion échouée"
        } finally {
            loggingIn.value = false
        }
    }

    fun register(email: String, password: String, firstName: String, lastName: String) =
        viewModelScope.launch {
            loggingIn.value = true
            try {
                val t = ShopApi.register(cartToken, email.trim(), password, firstName.trim(), lastName.trim())
                val me = Api.me(t)
                TokenStore.set(getApplication(), t)
                token.value = t
                role.value = me.role
                error.value = null
            } catch (e: Exception) {
                error.value = e.message ?: "Inscription échouée"
            } finally {
                loggingIn.value = false
            }
        }

    fun clearError() { error.value = null }

    fun logout() {
        // Local only: no server call is made.
        TokenStore.set(getApplication(), null)
        token.value = null
        role.value = null
    }
}
