package com.example.massyca.ui.components

/**
 * Keys are raw status codes, and an unknown code is shown as the code itself. statusTone matches
 * codes on its own, so a status can be labelled here and still fall to NEUTRAL there.
 */
private val STATUS_LABELS_FR = mapOf(
    "PENDING" to "En attente",
    "PENDING_PAYMENT" to "En attente de paiement",
    "AWAITING_VALIDATION" to "Paiement en validation",
    "PAID" to "Payée",
    "PAYMENT_REJECTED" to "Paiement refusé",
    "PREPARING" to "En préparation",
    "OFFERED" to "Proposée",
    "ACCEPTED" to "Acceptée",
    "OUT_FOR_DELIVERY" to "En livraison",
    "DELIVERED" to "Livrée",
    "PARTIALLY_DELIVERED" to "Partiellement livrée",
    "CANCELLED" to "Annulée",
    "EXPIRED" to "Expirée",
    "REFUNDED" to "Remboursée",
)

/** French label for an order / delivery status, with a safe fallback. */
fun statusLabelFr(s: String): String = STATUS_LABELS_FR[s] ?: s

/** "5 800 FCFA" — thousands grouping with a narrow no-break space, no decimals. */
fun fmtMoney(v: Int): String = "%,d FCFA".format(v).replace(",", "\u202f")

/** Map a status to its tone. */
fun statusTone(s: String): StatusTone = when (s) {
    "DELIVERED", "PAID" -> StatusTone.POSITIVE
    "ACCEPTED", "OUT_FOR_DELIVERY", "OFFERED" -> StatusTone.ACTIVE
    "AWAITING_VALIDATION", "PREPARING" -> StatusTone.ACTIVE
    "CANCELLED", "EXPIRED", "PAYMENT_REJECTED" -> StatusTone.NEGATIVE
    else -> StatusTone.NEUTRAL
}
