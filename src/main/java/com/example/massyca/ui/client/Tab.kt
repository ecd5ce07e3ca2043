/*
 * Five client tabs, each pairing a route string with a French label and a Material outlined icon.
 * Entries keep declaration order, so HOME has ordinal 0 and ACCOUNT ordinal 4, and reordering them
 * changes those ordinals.
 */
package com.example.massyca.ui.client

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Home
import androidx.compose.material.icons.outlined.Person
import androidx.compose.material.icons.outlined.Receipt
import androidx.compose.material.icons.outlined.ShoppingBag
import androidx.compose.material.icons.outlined.ShoppingCart
import androidx.compose.ui.graphics.vector.ImageVector

/** One tab of the client navigation, with its route, label and icon. */
enum class Tab(val route: String, val label: String, val icon: ImageVector) {
    HOME("home", "Accueil", Icons.Outlined.Home),
    CATALOG("catalog", "Boutique", Icons.Outlined.ShoppingBag),
    CART("cart", "Panier", Icons.Outlined.ShoppingCart),
    ORDERS("orders", "Commandes", Icons.Outlined.Receipt),
    ACCOUNT("account", "Compte", Icons.Outlined.Person)
}
