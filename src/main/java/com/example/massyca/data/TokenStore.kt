package com.example.massyca.data

import android.content.Context
import java.util.UUID

/** Stockage du jeton d'authentification (en clair dans les SharedPreferences). */
object TokenStore {
    private const val PREF = "massyca"
    private const val KEY = "token"
    private const val KEY_CART = "cart_token"

    fun get(ctx: Context): String? =
        ctx.getSharedPreferences(PREF, Context.MODE_PRIVATE).getString(KEY, null)

    fun set(ctx: Context, token: String?) {
        // A null token removes the key, so get then returns null instead of a stale value.
        ctx.getSharedPreferences(PREF, Context.MODE_PRIVATE)
            .edit().apply { if (token == null) remove(KEY) else putString(KEY, token) }.apply()
    }

    /** Identifiant local du panier guest (généré à la 1re utilisation). */
    fun cartToken(ctx: Context): String {
        val p = ctx.getSharedPreferences(PREF, Context.MODE_PRIVATE)
        // Reuse the stored id so the guest cart stays the same across calls.
        p.getString(KEY_CART, null)?.let { return it }
        val token = UUID.randomUUID().toString()
        p.edit().putString(KEY_CART, token).apply()
        return token
    }

    /** Réinitialise le panier guest. */
    fun clearCart(ctx: Context) {
        // The next cartToken call then generates and stores a new UUID.
        ctx.getSharedPreferences(PREF, Context.MODE_PRIVATE).edit().remove(KEY_CART).apply()
    }
}
