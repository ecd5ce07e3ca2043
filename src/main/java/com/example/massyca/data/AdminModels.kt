/*
 * Turns admin JSON payloads into the app's data classes and maps backend codes for payment methods
 * and audit actions to French display labels. Fields are read with opt* getters, so a missing key
 * becomes an empty string, zero, false or an empty list instead of throwing. Optional text goes
 * through strOrNull, so it arrives as null rather than blank. Small private helpers for period
 * figures, person names, item lines and breakdown slices are shared by the stats, order and audit
 * parsers, and the label functions are passed into the breakdown parsing.
 */
package com.example.massyca.data

import com.example.massyca.ui.components.statusLabelFr
import org.json.JSONArray
import org.json.JSONObject

/**
 * Unknown methods fall through unchanged, so a new backend code is shown raw rather than failing.
 */
fun paymentLabelFr(method: String): String = when (method) {
    "CASH_ON_DELIVERY" -> "À la livraison"
    "MOBILE_MONEY" -> "Mobile Money"
    "INSTALLMENT" -> "Échelonné"
    "FREE" -> "Gratuit"
    else -> method
}

/**
 * Keys are the backend action codes; only entries listed here get a French label.
 */
private val AUDIT_LABELS_FR: Map<String, String> = mapOf(
    "BLOCK_USER" to "Blocage utilisateur",
    "UNBLOCK_USER" to "Déblocage utilisateur",
    "ARCHIVE_USER" to "Archivage utilisateur",
    "RESTORE_USER" to "Restauration utilisateur",
    "UPDATE_USER_ROLE" to "Changement de rôle",
    "ADJUST_STOCK" to "Ajustement de stock",
    "UPDATE_SETTING" to "Modification d'un paramètre",
    "UPDATE_ORDER_STATUS" to "Changement de statut commande",
    "CREATE_VENDOR" to "Création de boutique",
    "UPDATE_VENDOR" to "Modification de boutique",
    "PAYOUT_VENDOR" to "Versement vendeur",
    "BLOCK_COURIER" to "Blocage livreur",
    "UNBLOCK_COURIER" to "Déblocage livreur",
    "ARCHIVE_COURIER" to "Archivage livreur",
    "RESTORE_COURIER" to "Restauration livreur",
    "CREATE_COURIER" to "Création livreur",
    "UPDATE_COURIER" to "Modification livreur",
    "REFUND_ORDER" to "Remboursement commande",
    "REFUND_FULFILLMENT" to "Remboursement article",
    "ASSIGN_DELIVERY" to "Assignation livreur",
    "ASSIGN_FULFILLMENT_DELIVERY" to "Assignation livreur (article)",
    "CONFIRM_PICKUP" to "Confirmation enlèvement",
    "REDISPATCH_FULFILLMENT" to "Redispatch article",
    "DELETE_PRODUCT" to "Suppression produit",
)

/**
 * A code missing from the map is returned as is, e.g. an unlisted "FOO" displays as "FOO".
 */
fun auditLabelFr(action: String): String = AUDIT_LABELS_FR[action] ?: action

/* ===== Parsers admin ===== */

/** Absent, JSON null and blank all read as null (optString alone turns a JSON null into "null"). */
internal fun JSONObject.strOrNull(key: String): String? = if (isNull(key)) null else optString(key).takeIf { it.isNotBlank() }
/**
 * A missing object or key reads as 0, so kpi(null) gives current 0 and previous 0.
 */
private fun kpi(o: JSONObject?) = PeriodKpi(o?.optLong("current") ?: 0, o?.optLong("previous") ?: 0)
/**
 * Non-blank first and last names are joined with one space, so firstName "Awa" with no lastName
 * gives "Awa". When both are empty it falls back to email. The result is null if that is also
 * absent or if the object itself is null.
 */
private fun JSONObject?.fullName(): String? = this?.let {
    listOf(it.strOrNull("firstName").orEmpty(), it.strOrNull("lastName").orEmpty())
        .filter { s -> s.isNotBlank() }.joinToString(" ")
        .ifBlank { it.strOrNull("email") }
}
/**
 * A null array gives an empty list, and missing name, qty or price read as "" and 0. getJSONObject
 * throws if an element is not an object.
 */
private fun parseLines(arr: JSONArray?): List<AdminLine> = arr?.let { a ->
    (0 until a.length()).map { val o = a.getJSONObject(it); AdminLine(o.optString("name"), o.optInt("qty"), o.optInt("price")) }
} ?: emptyList()

/**
 * key names the field holding the raw code, and label converts that code to display text before it
 * is paired with its count.
 */
private fun parseSlices(arr: JSONArray?, key: String, label: (String) -> String): List<Slice> =
    arr?.let { a -> (0 until a.length()).map { val o = a.getJSONObject(it); Slice(label(o.optString(key)), o.optInt("count")) } } ?: emptyList()

/**
 * Each absent section is replaced by an empty JSON container, so the matching list comes out empty
 * and the alert counts come out zero.
 */
fun parseAdminStats(o: JSONObject): AdminStats {
    val k = o.optJSONObject("kpis") ?: JSONObject()
    val series = o.optJSONArray("series") ?: JSONArray()
    val top = o.optJSONArray("topProducts") ?: JSONArray()
    val vend = o.optJSONArray("topVendors") ?: JSONArray()
    val low = o.optJSONArray("lowStockItems") ?: JSONArray()
    val recent = o.optJSONArray("recentOrders") ?: JSONArray()
    val al = o.optJSONObject("alerts") ?: JSONObject()
    return AdminStats(
        period = AdminPeriod(o.optJSONObject("period")?.optInt("days") ?: 30),
        kpis = AdminKpis(kpi(k.optJSONObject("revenue")), kpi(k.optJSONObject("orders")), kpi(k.optJSONObject("aov")), kpi(k.optJSONObject("newCustomers"))),
        series = (0 until series.length()).map { val s = series.getJSONObject(it); DayPoint(s.optString("day"), s.optInt("orders"), s.optLong("revenue")) },
        statusBreakdown = parseSlices(o.optJSONArray("statusBreakdown"), "status") { statusLabelFr(it) },
        paymentBreakdown = parseSlices(o.optJSONArray("paymentBreakdown"), "method") { paymentLabelFr(it) },
        topProducts = (0 until top.length()).map { val t = top.getJSONObject(it); TopProduct(t.optString("name"), t.strOrNull("image"), t.optInt("qty"), t.optLong("revenue")) },
        topVendors = (0 until vend.length()).map { val t = vend.getJSONObject(it); TopVendor(t.optString("name"), t.strOrNull("logo"), t.optInt("orders"), t.optLong("revenue")) },
        alerts = AdminAlerts(al.optInt("awaitingValidation"), al.optInt("lowStock"), al.optInt("pendingVendors"), al.optInt("expiringCoupons")),
        lowStockItems = (0 until low.length()).map { val l = low.getJSONObject(it); LowStockItem(l.optString("name"), l.strOrNull("image"), l.optInt("available")) },
        recentOrders = (0 until recent.length()).map { val r = recent.getJSONObject(it); OrderSummary(r.optString("ref"), r.optString("status"), r.optInt("total"), r.strOrNull("createdAt")) },
    )
}

fun parseAdminOrderDetail(o: JSONObject): AdminOrderDetail {
    // The snapshot may be null, and fullName handles that before the "Client" fallback below.
    val snap = o.optJSONObject("customerSnapshot")
    val addr = o.optJSONObject("deliveryAddress") ?: JSONObject()
    val fuls = o.optJSONArray("fulfillments") ?: JSONArray()
    val tl = o.optJSONArray("timeline") ?: JSONArray()
    return AdminOrderDetail(
        id = o.optString("_id"), ref = o.optString("ref"), status = o.optString("status"),
        createdAt = o.strOrNull("createdAt"), subtotal = o.optInt("subtotal"), discount = o.optInt("discount"),
        deliveryFee = o.optInt("deliveryFee"), total = o.optInt("total"),
        paymentMethod = o.optString("paymentMethod"), couponCode = o.strOrNull("couponCode"),
        customerName = snap.fullName() ?: "Client", customerPhone = snap?.strOrNull("phone"),
        zone = addr.strOrNull("zone"), quartier = addr.strOrNull("quartier"),
        line1 = addr.strOrNull("line1"), indications = addr.strOrNull("indications"),
        recipientPhone = addr.strOrNull("recipientPhone"),
        items = parseLines(o.optJSONArray("items")),
        fulfillments = (0 until fuls.length()).map {
            val f = fuls.getJSONObject(it)
            // A fulfillment without a vendor name shows "Boutique". A missing assignedDelivery
            // leaves the courier name null.
            AdminFulfillment(f.optString("_id"), f.optJSONObject("vendor")?.strOrNull("name") ?: "Boutique",
                f.optString("status"), f.optJSONObject("assignedDelivery").fullName(),
                parseLines(f.optJSONArray("items")))
        },
        timeline = (0 until tl.length()).map {
            // Timeline statuses stay as raw codes, unlike the stats breakdown, which is labelled.
            val e = tl.getJSONObject(it); TimelineEntry(e.optString("status"), e.strOrNull("at"), e.strOrNull("note"))
        },
    )
}

/**
 * A missing "online" reads as false and a missing activeCount as 0.
 */
fun parseCourierLite(o: JSONObject): CourierLite = CourierLite(
    id = o.optString("id"), name = o.optString("name"), phone = o.strOrNull("phone"),
    online = o.optBoolean("online"), zone = o.strOrNull("zone"), activeCount = o.optInt("activeCount"),
)

/**
 * actorName is null when the actor object is absent or has no name or email.
 */
fun parseAuditEntry(o: JSONObject): AuditEntry = AuditEntry(
    action = o.optString("action"), resourceType = o.optString("resourceType"),
    at = o.strOrNull("at"), actorName = o.optJSONObject("actor").fullName(),
)
