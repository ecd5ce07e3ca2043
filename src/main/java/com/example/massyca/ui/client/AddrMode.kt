/*
 * Three address-entry modes, each with a French display label.
 */
package com.example.massyca.ui.client

enum class AddrMode(val label: String) {
    FORM("Formulaire"),
    MAP("Carte"),
    BOTH("Les deux")
}
