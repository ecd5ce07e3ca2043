/*
 * Wraps the backend's JSON endpoints as suspend functions that each run a blocking HTTP call on
 * the IO dispatcher and map the reply into the app's model types. Every public method goes through
 * call to build and execute the request, then through data to check the status and pull out the
 * "data" field. It then reads fields with opt-style getters, so missing fields become defaults.
 * One shared OkHttpClient serves all requests, and failures surface as exceptions thrown from
 * data, or from casts when the payload has an unexpected shape.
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

object Api {
    /**
     * A single client instance is shared, so every call reuses its connection pool and threads.
     */
    private val client = OkHttpClient()
    private val JSON = "application/json; charset=utf-8".toMediaType()

    /**
     * Builds the URL by plain concatenation of Config.API and path, and adds a bearer header only
     * when token is non-null. It blocks until the response arrives, so it must run off the main
     * thread, which each public method ensures via withContext(Dispatchers.IO).
     */
    private fun call(path: String, method: String, token: String?, body: JSONObject? = null): Response {
        val b = Request.Builder().url(Config.API + path)
        token?.let { b.header("Authorization", "Bearer $it") }
        // Any method other than "POST" is sent as GET; a POST with no body sends the literal "{}",
        // as accept and reject do.
        if (method == "POST") b.post((body?.toString() ?: "{}").toRequestBody(JSON))
        else b.get()
        return client.newCall(b.build()).execute()
    }

    /**
     * Returns the raw "data" value, which may be a JSONObject, a JSONArray or null; each caller
     * casts it to the shape it expects.
     */
    private fun data(res: Response): Any? {
        // An empty body parses as "{}". A body that is not a JSON object makes the JSONObject
        // constructor throw on success; on an error status it counts as "{}", keeping the status.
        val json = runCatching { JSONObject(res.body?.string() ?: "{}") }.getOrElse { if (res.isSuccessful) throw it else JSONObject() }
        if (!res.isSuccessful) {
            val errObj = json.optJSONObject("error")
            // Example: a 404 with body {"error":{"message":"Not found"}} throws
            // RuntimeException("Not found"); a 500 with no message throws "Erreur 500".
            val msg = errObj?.optString("message")?.takeIf { it.isNotBlank() }
                ?: "Erreur ${res.code}"
            // 403 lié au statut du compte → BlockedException.
            if (res.code == 403) {
                val code = errObj?.optString("code").orEmpty()
                // A 403 with any other code, or with no error object, falls through to the generic
                // RuntimeException below.
                if (code == "ACCOUNT_BLOCKED" || code == "ACCOUNT_DISABLED") {
                    throw BlockedException(msg)
                }
            }
            throw RuntimeException(msg)
        }
        // opt returns null for a missing key, so a successful body without "data" yields null.
        return json.opt("data")
    }

    /**
     * A null array yields an empty list. Each element must be an object, since getJSONObject
     * throws otherwise. A missing name reads as "" and a missing qty as 0.
     */
    private fun items(arr: JSONArray?): List<LineItem> {
        if (arr == null) return emptyList()
        return (0 until arr.length()).map {
            val o = arr.getJSONObject(it)
            LineItem(
                name = o.optString("name"),
                qty = o.optInt("qty"),
                image = o.strOrNull("image"),
            )
        }
    }

    /**
     * Posts the credentials without a token and returns the token string. A missing token field
     * makes getString throw, and a non-object data makes the cast throw ClassCastException.
     */
    suspend fun login(email: String, password: String): String = withContext(Dispatchers.IO) {
        val d = data(call("/auth/login", "POST", null,
            JSONObject().put("email", email).put("password", password))) as JSONObject
        d.getString("token")
    }

    /**
     * Coordinates are sent only when known, so an unknown position posts an empty object; the
     * reply is checked for errors and then discarded.
     */
    suspend fun heartbeat(token: String, lat: Double?, lng: Double?) = withContext(Dispatchers.IO) {
        val b = JSONObject().apply {
            if (lat != null) put("lat", lat)
            if (lng != null) put("lng", lng)
        }
        data(call("/delivery/heartbeat", "POST", token, b))
        Unit
    }

    suspend fun offers(token: String): List<Offer> = withContext(Dispatchers.IO) {
        // A null or non-array data is treated as an empty list rather than an error.
        val arr = data(call("/delivery/offers", "GET", token)) as? JSONArray ?: JSONArray()
        (0 until arr.length()).map {
            val o = arr.getJSONObject(it)
            // A missing deliveryAddress becomes an empty object, so zone and quartier read as "",
            // and a missing geo gives null coordinates.
            val d = o.optJSONObject("deliveryAddress") ?: JSONObject()
            val geo = d.optJSONObject("geo")
            Offer(
                orderRef = o.optString("orderRef"),
                fulfillmentId = o.optString("fulfillmentId"),
                items = items(o.optJSONArray("items")),
                zone = d.optString("zone"),
                quartier = d.optString("quartier"),
                lat = if (geo != null && !geo.isNull("lat")) geo.optDouble("lat") else null,
                lng = if (geo != null && !geo.isNull("lng")) geo.optDouble("lng") else null,
            )
        }
    }

    suspend fun tournee(token: String): List<Stop> = withContext(Dispatchers.IO) {
        val arr = data(call("/delivery/tournee", "GET", token)) as? JSONArray ?: JSONArray()
        (0 until arr.length()).map {
            val o = arr.getJSONObject(it)
            val d = o.optJSONObject("deliveryAddress") ?: JSONObject()
            val geo = d.optJSONObject("geo")
            Stop(
                orderRef = o.optString("orderRef"),
                fulfillmentId = o.optString("fulfillmentId"),
                status = o.optString("status"),
                pickupCode = if (o.isNull("pickupCode")) null else o.optString("pickupCode"),
                items = items(o.optJSONArray("items")),
                zone = d.optString("zone"),
                quartier = d.optString("quartier"),
                line1 = d.optString("line1"),
                lat = if (geo != null && !geo.isNull("lat")) geo.optDouble("lat") else null,
                lng = if (geo != null && !geo.isNull("lng")) geo.optDouble("lng") else null,
            )
        }
    }

    /**
     * accept, reject and confirm insert ref and fid into the path as given; only a possible error
     * from data matters, and the result is Unit.
     */
    suspend fun accept(token: String, ref: String, fid: String) = withContext(Dispatchers.IO) {
        data(call("/delivery/orders/$ref/fulfillments/$fid/accept", "POST", token)); Unit
    }
    suspend fun reject(token: String, ref: String, fid: String) = withContext(Dispatchers.IO) {
        data(call("/delivery/orders/$ref/fulfillments/$fid/reject", "POST", token)); Unit
    }
    suspend fun confirm(token: String, ref: String, fid: String, code: String) = withContext(Dispatchers.IO) {
        data(call("/delivery/orders/$ref/fulfillments/$fid/confirm", "POST", token,
            JSONObject().put("code", code))); Unit
    }

    /**
     * Unlike the list methods, a non-object data throws here on the cast instead of defaulting.
     */
    suspend fun me(token: String): Me = withContext(Dispatchers.IO) {
        val o = data(call("/me", "GET", token)) as JSONObject
        Me(
            id = o.optString("_id"),
            role = o.optString("role"),
            firstName = o.strOrNull("firstName"),
            email = o.strOrNull("email"),
            avatar = o.strOrNull("avatar"),
        )
    }

    suspend fun myOrders(token: String): List<OrderSummary> = withContext(Dispatchers.IO) {
        val arr = data(call("/me/orders", "GET", token)) as? JSONArray ?: JSONArray()
        (0 until arr.length()).map {
            val o = arr.getJSONObject(it)
            OrderSummary(
                ref = o.optString("ref"),
                status = o.optString("status"),
                total = o.optInt("total"),
                createdAt = o.strOrNull("createdAt"),
            )
        }
    }

    /**
     * A public endpoint, so no token is sent; a non-object data throws on the cast.
     */
    suspend fun tracking(ref: String): TrackingOrder = withContext(Dispatchers.IO) {
        val o = data(call("/order-tracking/$ref", "GET", null)) as JSONObject
        // Le code de contrôle de réception et le livreur peuvent vivre sur
        // n'importe quel fulfillment : on balaie tout le tableau.
        val fulls = o.optJSONArray("fulfillments") ?: JSONArray()
        // Both start null and take their value from the first fulfillment that supplies one; later
        // ones are ignored. Example: if fulfillment 0 has no courier and fulfillment 1 has one,
        // courier comes from fulfillment 1.
        var controlCode: String? = null
        var courier: TrackingCourier? = null
        for (i in 0 until fulls.length()) {
            val f = fulls.getJSONObject(i)
            val dc = f.optJSONObject("deliveryConfirmation")
            if (controlCode == null && dc != null && dc.has("code") && !dc.isNull("code"))
                // A blank code leaves controlCode null, so a later fulfillment can still supply
                // it.
                controlCode = dc.optString("code").takeIf { it.isNotBlank() }
            val c = f.optJSONObject("courier")
            if (courier == null && c != null) {
                // The name falls back to "Votre livreur" when blank or missing, and online
                // defaults to false.
                courier = TrackingCourier(
                    name = c.optString("name").ifBlank { "Votre livreur" },
                    phone = c.strOrNull("phone"),
                    online = c.optBoolean("online"),
                    lat = if (c.has("lat") && !c.isNull("lat")) c.optDouble("lat") else null,
                    lng = if (c.has("lng") && !c.isNull("lng")) c.optDouble("lng") else null,
                    photo = c.strOrNull("photo"),
                )
            }
        }
        val d = o.optJSONObject("deliveryAddress") ?: JSONObject()
        val geo = d.optJSONObject("geo")
        TrackingOrder(
            ref = o.optString("ref"),
            status = o.optString("status"),
            deliveryStatus = o.optString("deliveryStatus"),
            total = o.optInt("total"),
            items = items(o.optJSONArray("items")),
            code = controlCode,
            courier = courier,
            destLat = if (geo != null && !geo.isNull("lat")) geo.optDouble("lat") else null,
            destLng = if (geo != null && !geo.isNull("lng")) geo.optDouble("lng") else null,
            zone = d.strOrNull("zone"),
            quartier = d.strOrNull("quartier"),
        )
    }

    suspend fun vendorOrders(token: String): List<VendorOrder> = withContext(Dispatchers.IO) {
        val arr = data(call("/vendor/orders", "GET", token)) as? JSONArray ?: JSONArray()
        (0 until arr.length()).map {
            val o = arr.getJSONObject(it)
            val d = o.optJSONObject("deliveryAddress") ?: JSONObject()
            VendorOrder(
                orderRef = o.optString("orderRef"),
                status = o.optString("status"),
                total = o.optInt("total"),
                items = items(o.optJSONArray("items")),
                zone = d.strOrNull("zone"),
            )
        }
    }

    /**
     * A missing balance reads as 0, while a non-object data throws on the cast.
     */
    suspend fun vendorWallet(token: String): Int = withContext(Dispatchers.IO) {
        (data(call("/vendor/wallet", "GET", token)) as JSONObject).optInt("balance")
    }

    suspend fun vendorProfile(token: String): VendorProfile = withContext(Dispatchers.IO) {
        val o = data(call("/vendor/profile", "GET", token)) as JSONObject
        VendorProfile(
            name = o.optString("name"),
            logo = o.strOrNull("logo"),
        )
    }

}
