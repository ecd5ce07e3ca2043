/*
 * Builds admin stats, audit entries and order details from hand-written JSONObjects and checks
 * what each parser gives when sections, names or values are missing. Missing sections become
 * zeros, empty lists or fixed French fallback names. Status, payment and audit codes map to French
 * labels, and unknown codes come back unchanged. JSON null reads as an absent value.
 */
package com.example.massyca.data

import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class AdminModelsTest {
    @Test
    fun statsWithMissingSectionsReadAsZeroAndEmpty() {
        val s = parseAdminStats(JSONObject("""{"kpis":{"orders":{"current":4}},
            "statusBreakdown":[{"status":"PAID","count":2},{"status":"ON_HOLD","count":1}],
            "paymentBreakdown":[{"method":"CRYPTO","count":1}]}"""))
        // The input has no period, yet days reads 30, so the parser supplies a 30-day period by
        // default.
        assertEquals(30, s.period.days)
        // Only current is given for orders, so the second value of the pair reads 0.
        assertEquals(PeriodKpi(4, 0), s.kpis.orders)
        assertEquals(PeriodKpi(0, 0), s.kpis.revenue)
        assertEquals(emptyList<DayPoint>(), s.series)
        assertEquals(AdminAlerts(0, 0, 0, 0), s.alerts)
        // Unknown codes pass through the label mappers.
        assertEquals(listOf("Payée", "ON_HOLD"), s.statusBreakdown.map { it.label })
        // CRYPTO has no French label, so the raw method code is the label.
        assertEquals(listOf("CRYPTO"), s.paymentBreakdown.map { it.label })
        assertEquals("Mobile Money", paymentLabelFr("MOBILE_MONEY"))
        assertEquals("Versement vendeur", auditLabelFr("PAYOUT_VENDOR"))
        // PURGE has no mapping and is returned exactly as given.
        assertEquals("PURGE", auditLabelFr("PURGE"))
    }

    @Test
    fun namesFallBackFromFirstAndLastToEmail() {
        // Wraps the given object as the actor field of an audit entry and returns only the name
        // the parser derives from it.
        fun actor(o: String) = parseAuditEntry(JSONObject("""{"actor":$o}""")).actorName
        assertEquals("Awa Diop", actor("""{"firstName":"Awa","lastName":"Diop","email":"a@b.sn"}"""))
        // A blank first name is dropped, with no leading space, leaving just the last name.
        assertEquals("Diop", actor("""{"firstName":" ","lastName":"Diop"}"""))
        assertEquals("a@b.sn", actor("""{"email":"a@b.sn"}"""))
        // An empty email counts as missing, so with nothing else to fall back on the name is null,
        // not an empty string.
        assertNull(actor("""{"email":""}"""))
        // An empty fulfillment object still yields display names: "Client" for the customer and
        // "Boutique" for the vendor, while the courier stays null.
        val o = parseAdminOrderDetail(JSONObject("""{"fulfillments":[{}]}"""))
        assertEquals("Client", o.customerName)
        assertEquals("Boutique", o.fulfillments.single().vendorName)
        assertNull(o.fulfillments.single().courierName)
    }

    @Test
    fun jsonNullReadsAsAbsent() {
        // Each value here is JSON null. The parser has to treat it as absent rather than read its
        // text, which org.json's optString would give as "null".
        val o = parseAdminOrderDetail(JSONObject("""{"couponCode":null,"createdAt":null,
            "customerSnapshot":{"firstName":"Awa","lastName":null,"phone":null}}"""))
        assertEquals(listOf(null, null, null), listOf(o.couponCode, o.createdAt, o.customerPhone))
        // The null last name is skipped, so the customer name is the first name alone.
        assertEquals("Awa", o.customerName)
    }
}
