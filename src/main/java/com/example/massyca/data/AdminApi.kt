/*
 * Wraps the backend's admin endpoints in suspend functions that run blocking OkHttp calls on the
 * IO dispatcher. Each public function builds a request through call, passes the response to data,
 * which either throws or returns the envelope's "data" value, and then parses that value or
 * discards it. The shared client and media type are the only state.
 */
package com.example.massyca.data

import com.example.massyca.Config
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.Response
import org.json.JSONArray
import org.json.JSONObject

/**
 * Couche gestion admin (OkHttp + org.json). Token admin requis. Les erreurs
 * arrivent enveloppées {error:{code,message}} : on lève une exception de
 * message propre. Un 403 ACCOUNT_BLOCKED/DISABLED lève une BlockedException.
 */
object AdminApi {
    private val client = OkHttpClient()
    private val JSON = "application/json; charset=utf-8".toMediaType()

    /**
     * Any method string other than POST, PATCH or DELETE falls through to GET, and POST or PATCH
     * without a body sends "{}". The response is returned open; data consumes and closes it by
     * reading the body as a string.
     */
    private fun call(path: String, method: String, token: String, body: JSONObject? = null): Response {
        val b = Request.Builder().url(Config.API + path).header("Authorization", "Bearer $token")
        when (method) {
            "POST" -> b.post((body?.toString() ?: "{}").toRequestBody(JSON))
            "PATCH" -> b.patch((body?.toString() ?: "{}").toRequestBody(JSON))
            "DELETE" -> b.delete()
            else -> b.get()
        }
        return client.newCall(b.build()).execute()
    }

    private fun data(res: Response): Any? {
        // The body can be read only once, so errors and data both come from this text. A missing
        // body counts as an empty object; a non-JSON body makes JSONObject throw on success, and
        // counts as an empty object on an error status, so the status-based message stays.
        val txt = res.body?.string() ?: "{}"
        val json = runCatching { JSONObject(txt) }.getOrElse { if (res.isSuccessful) throw it else JSONObject() }
        if (!res.isSuccessful) {
            val err = json.optJSONObject("error")
            // A missing error object or a blank message falls back to the status, so a 500 with an
            // empty body becomes "Erreur 500".
            val msg = err?.optString("message")?.ifBlank { null } ?: "Erreur ${res.code}"
            val code = err?.optString("code").orEmpty()
            // Only a 403 carrying one of these two codes becomes BlockedException; any other 403
            // is a plain RuntimeException.
            if (res.code == 403 && (code == "ACCOUNT_BLOCKED" || code == "ACCOUNT_DISABLED")) {
                throw BlockedException(msg)
            }
            throw RuntimeException(msg)
        }
        // Returns null when the success envelope has no "data" key, and callers decide how strict
        // to be about that.
        return json.opt("data")
    }

    suspend fun stats(token: String, days: Int): AdminStats = withContext(Dispatchers.IO) {
        // Unlike the list calls, this cast is strict: a missing or non-object "data" throws
        // instead of yielding defaults.
        val o = data(call("/admin/stats?days=$days", "GET", token)) as JSONObject
        parseAdminStats(o)
    }

    suspend fun orders(token: String): List<AdminOrderDetail> = withContext(Dispatchers.IO) {
        // The safe cast turns a null or non-array "data" into an empty list rather than an error.
        val arr = data(call("/admin/orders", "GET", token)) as? JSONArray ?: JSONArray()
        (0 until arr.length()).map { parseAdminOrderDetail(arr.getJSONObject(it)) }
    }

    suspend fun assignDelivery(token: String, ref: String, userId: String) = withContext(Dispatchers.IO) {
        // The returned data is ignored; only the exception from data signals failure, and Unit
        // fixes the function's return type.
        data(call("/admin/orders/$ref/assign-delivery", "POST", token, JSONObject().put("userId", userId)))
        Unit
    }

    suspend fun assignFulfillmentDelivery(token: String, ref: String, fid: String, userId: String) =
        withContext(Dispatchers.IO) {
            data(call("/admin/orders/$ref/fulfillments/$fid/assign-delivery", "POST", token, JSONObject().put("userId", userId)))
            Unit
        }

    suspend fun confirmPickup(token: String, ref: String, fid: String, code: String) = withContext(Dispatchers.IO) {
        data(call("/admin/orders/$ref/fulfillments/$fid/confirm-pickup", "POST", token, JSONObject().put("code", code)))
        Unit
    }

    suspend fun redispatch(token: String, ref: String, fid: String) = withContext(Dispatchers.IO) {
        // With no JSON payload here, call still posts the "{}" body.
        data(call("/admin/orders/$ref/fulfillments/$fid/redispatch", "POST", token))
        Unit
    }

    suspend fun refundOrder(token: String, ref: String) = withContext(Dispatchers.IO) {
        data(call("/admin/orders/$ref/refund", "POST", token))
        Unit
    }

    suspend fun refundFulfillment(token: String, ref: String, fid: String) = withContext(Dispatchers.IO) {
        data(call("/admin/orders/$ref/fulfillments/$fid/refund", "POST", token))
        Unit
    }

    suspend fun couriers(token: String, onlineOnly: Boolean = true): List<CourierLite> =
        withContext(Dispatchers.IO) {
            // By default only online couriers are requested; passing false drops the query string
            // entirely.
            val q = if (onlineOnly) "?online=true" else ""
            val arr = data(call("/admin/couriers$q", "GET", token)) as? JSONArray ?: JSONArray()
            (0 until arr.length()).map { parseCourierLite(arr.getJSONObject(it)) }
        }

    /**
     * The limit goes into the query unchanged, so any range check is up to the server.
     */
    suspend fun audit(token: String, limit: Int = 8): List<AuditEntry> = withContext(Dispatchers.IO) {
        val arr = data(call("/admin/audit?limit=$limit", "GET", token)) as? JSONArray ?: JSONArray()
        (0 until arr.length()).map { parseAuditEntry(arr.getJSONObject(it)) }
    }
}
