package com.example.massyca.data

/** Ligne d'articles (commande / sous-commande). */
data class AdminLine(
    val name: String,
    val qty: Int,
    val price: Int,
)
