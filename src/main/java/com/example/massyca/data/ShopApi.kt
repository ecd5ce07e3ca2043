/*
 * Wraps the shop's REST API in suspend functions that each switch to the IO dispatcher, build a
 * request with `call`, run it and hand the response to `body`. `body` turns any non-success status
 * into a RuntimeException and otherwise returns the parsed JSON. The private parsers then map the
 * `data` field into model objects. Cart, order and auth calls also send the cart token in the
 * `X-Cart-Token` header, and every cart change returns the whole updated cart. The only shared
 * state is one OkHttpClient used by every request.
 */
package com.example.massyca.data

import com.example.massyca.Config
import java.net.URLEncoder
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.Response
import org.json.JSONArray
import org.json.JSONObject

/** Client REST de la boutique. */
object ShopApi {
    /**
     * Every request goes through this single client instance.
     */
    private val client = OkHttpClient()
    private val JSON = "application/json; charset=utf-8".toMediaType()

    /**
     * Runs the request synchronously with `execute()`, so it blocks the calling thread; the public
     * functions call it inside `withContext(Dispatchers.IO)`. A `method` other than POST, PATCH or
     * DELETE falls back to GET. The bearer header is added only when `token` is non-null.
     */
    private fun call(path: String, method: String, token: String?, body: JSONObject? = null, headers: Map<String, String> = emptyMap()): Response {
        val b = Request.Builder().url(Config.API + path)
        token?.let { b.header("Authorization", "Bearer $it") }
        headers.forEach { (k, v) -> b.header(k, v) }
        // The payload is built for every method but only attached for POST, PATCH and DELETE; a
        // null `body` sends the empty object "{}".
        val payload = (body?.toString() ?: "{}").toRequestBody(JSON)
        when (method) {
            "POST" -> b.post(payload); "PATCH" -> b.patch(payload)
            "DELETE" -> b.delete(payload); else -> b.get()
        }
        return client.newCall(b.build()).execute()
    }

    /**
     * OkHttp's `string()` reads the body and closes it, which also frees the response that `call`
     * returned.
     */
    private fun body(res: Response): JSONObject {
        val txt = res.body?.string() ?: "{}"
        // An error response that is not JSON counts as "{}", so its status still gives the message.
        // An empty body is read as "{}".
        val json = runCatching { JSONObject(txt) }.getOrElse { if (res.isSuccessful) throw it else JSONObject() }
        // For example, a 404 with {"error":{"message":"Introuvable"}} throws "Introuvable", while
        // a 500 with an HTML page, or with a blank message, throws "Erreur 500".
        if (!res.isSuccessful) {
            throw RuntimeException(json.optJSONObject("error")?.optString("message")?.takeIf { it.isNotBlank() } ?: "Erreur ${res.code}")
        }
        return json
    }

    /** Ajoute à [path] les paramètres non nuls et non vides, valeurs encodées. */
    private fun buildUrl(path: String, params: Map<String, Any?>): String {
        // Keys are written as they are and only values are encoded. For example, q="robe rouge",
        // page=1 and category=null give "q=robe+rouge&page=1".
        val qs = params.entries.filter { it.value != null && it.value.toString().isNotBlank() }
            .joinToString("&") { "${it.key}=${URLEncoder.encode(it.value.toString(), "UTF-8")}" }
        return if (qs.isEmpty()) path else "$path?$qs"
    }

    // ---- Parsers ----
    private fun JSONObject.intOf(key: String): Int = if (isNull(key)) 0 else optDouble(key, 0.0).toInt()
    /**
     * Unlike `intOf`, a missing or null key gives null instead of 0, so an absent sale price stays
     * distinguishable from a price of zero.
     */
    private fun JSONObject.intOrNull(key: String): Int? = if (has(key) && !isNull(key)) optDouble(key).toInt() else null

    /**
     * A missing `data` array gives an empty list rather than an error.
     */
    suspend fun categories(): List<Category> = withContext(Dispatchers.IO) {
        val arr = body(call("/categories", "GET", null)).optJSONArray("data") ?: JSONArray()
        (0 until arr.length()).map { arr.getJSONObject(it).let { c -> Category(c.optString("_id"), c.optString("slug"), c.optString("name"), c.strOrNull("image")) } }
    }

    /**
     * The thumbnail is only the first image, and it is null when the array is missing, empty or
     * starts with a blank string; a missing vendor object gives a null vendor name.
     */
    private fun JSONObject.product(): Product {
        val imgs = optJSONArray("images")
        return Product(optString("_id"), optString("slug"), optString("name"), intOf("price"), intOrNull("salePrice"),
            imgs?.takeIf { it.length() > 0 }?.optString(0)?.ifBlank { null }, optDouble("rating", 0.0), optJSONObject("vendor")?.strOrNull("name"))
    }

    suspend fun products(
        category: String? = null, q: String? = null, sort: String = "newest",
        page: Int = 1, limit: Int = 12,
        onSale: Boolean? = null, minPrice: Int? = null, maxPrice: Int? = null,
    ): ProductPage = withContext(Dispatchers.IO) {
        // `sort`, `page` and `limit` are never null, so they are always sent. `onSale` is sent
        // only when true, because `buildUrl` drops null and blank values and a false flag is
        // mapped to null.
        val path = buildUrl("/products", mapOf(
            "category" to category, "q" to q, "sort" to sort,
            "page" to page, "limit" to limit,
            "onSale" to (if (onSale == true) true else null),
            "minPrice" to minPrice, "maxPrice" to maxPrice,
        ))
        val o = body(call(path, "GET", null))
        val arr = o.optJSONArray("data") ?: JSONArray()
        val meta = o.optJSONObject("meta") ?: JSONObject()
        val list = (0 until arr.length()).map { arr.getJSONObject(it).product() }
        // When `meta` is missing, this defaults to page 1 of 1, and the total becomes the number
        // of items on this page.
        ProductPage(list, meta.optInt("page", 1), meta.optInt("pages", 1), meta.optInt("total", arr.length()))
    }

    suspend fun productDetail(slug: String): ProductDetail = withContext(Dispatchers.IO) {
        // `getJSONObject` throws when `data` is absent, unlike the list endpoints, which fall back
        // to an empty array.
        val o = body(call("/products/$slug", "GET", null)).getJSONObject("data")
        val imgsArr = o.optJSONArray("images") ?: JSONArray()
        // Blank image entries are dropped, so the gallery may hold fewer images than the server
        // array.
        val imgs = (0 until imgsArr.length()).mapNotNull { imgsArr.optString(it).ifBlank { null } }
        val cat = o.optJSONObject("category")
        val vendor = o.optJSONObject("vendor")
        // A missing `stock` or `reservedQuantity` is read as 0.
        ProductDetail(
            o.optString("_id"), o.optString("slug"), o.optString("name"),
            o.intOf("price"), o.intOrNull("salePrice"), imgs, o.optDouble("rating", 0.0),
            o.strOrNull("description"),
            o.strOrNull("brand"), o.strOrNull("sku"),
            cat?.strOrNull("name"), cat?.strOrNull("slug"),
            vendor?.strOrNull("name"), vendor?.strOrNull("slug"),
            o.intOf("stock"), o.intOf("reservedQuantity"),
        )
    }

    suspend fun reviews(slug: String): List<Review> = withContext(Dispatchers.IO) {
        val arr = body(call("/products/$slug/reviews", "GET", null)).optJSONArray("data") ?: JSONArray()
        (0 until arr.length()).map {
            val r = arr.getJSONObject(it)
            // A missing rating is read as 0.
            Review(r.optString("_id"), r.optInt("rating"), r.strOrNull("title"), r.strOrNull("body"))
        }
    }

    /**
     * Header name that carries the cart token on every cart, order and auth request.
     */
    const val CART_HEADER = "X-Cart-Token"

    private fun parseCart(o: JSONObject): Cart {
        val arr = o.optJSONArray("items") ?: JSONArray()
        val lines = (0 until arr.length()).map {
            // A line without a product object parses as an empty object, giving empty slug and
            // name and a price of 0.
            val l = arr.getJSONObject(it); val p = l.optJSONObject("product") ?: JSONObject()
            val ia = p.optJSONArray("images")
            // A missing quantity defaults to 1.
            CartLine(l.optString("_id"), p.optString("slug"), p.optString("name"), ia?.takeIf { x -> x.length() > 0 }?.optString(0)?.ifBlank { null }, p.intOf("price"), p.intOrNull("salePrice"), l.optInt("qty", 1))
        }
        val t = o.optJSONObject("totals") ?: JSONObject(); val coupon = o.optJSONObject("coupon")
        // Each missing total is read as 0, and the coupon code is null when the cart has no coupon
        // object.
        return Cart(lines, CartTotals(t.optInt("subtotal"), t.optInt("discount"), t.optInt("shipping"), t.optInt("total")), coupon?.strOrNull("code"))
    }

    private fun cartHeaders(cartToken: String) = mapOf(CART_HEADER to cartToken)

    /**
     * This and the other cart functions return the cart rebuilt from the response's `data`, so
     * callers can replace their local copy with it.
     */
    suspend fun getCart(cartToken: String, auth: String?): Cart = withContext(Dispatchers.IO) {
        parseCart(body(call("/cart", "GET", auth, null, cartHeaders(cartToken))).getJSONObject("data"))
    }

    suspend fun addItem(cartToken: String, auth: String?, productId: String, qty: Int = 1): Cart = withContext(Dispatchers.IO) {
        val payload = JSONObject().put("productId", productId).put("qty", qty)
        parseCart(body(call("/cart/items", "POST", auth, payload, cartHeaders(cartToken))).getJSONObject("data"))
    }

    suspend fun updateItem(cartToken: String, auth: String?, itemId: String, qty: Int): Cart = withContext(Dispatchers.IO) {
        parseCart(body(call("/cart/items/$itemId", "PATCH", auth, JSONObject().put("qty", qty), cartHeaders(cartToken))).getJSONObject("data"))
    }

    suspend fun removeItem(cartToken: String, auth: String?, itemId: String): Cart = withContext(Dispatchers.IO) {
        parseCart(body(call("/cart/items/$itemId", "DELETE", auth, null, cartHeaders(cartToken))).getJSONObject("data"))
    }

    suspend fun applyCoupon(cartToken: String, auth: String?, code: String): Cart = withContext(Dispatchers.IO) {
        parseCart(body(call("/cart/coupon", "POST", auth, JSONObject().put("code", code), cartHeaders(cartToken))).getJSONObject("data"))
    }

    suspend fun removeCoupon(cartToken: String, auth: String?): Cart = withContext(Dispatchers.IO) {
        parseCart(body(call("/cart/coupon", "DELETE", auth, null, cartHeaders(cartToken))).getJSONObject("data"))
    }

    /**
     * `indications` is added only when it is not blank, and `geo` only when both coordinates are
     * present.
     */
    suspend fun createOrder(auth: String?, cartToken: String, paymentMethod: String, zone: String, quartier: String, line1: String, indications: String?, recipientPhone: String, geoLat: Double?, geoLng: Double?, deliverySlot: String?, installmentPlan: Int?): CreatedOrder = withContext(Dispatchers.IO) {
        val addr = JSONObject().put("zone", zone).put("quartier", quartier).put("line1", line1).put("recipientPhone", recipientPhone)
        if (!indications.isNullOrBlank()) addr.put("indications", indications)
        if (geoLat != null && geoLng != null) addr.put("geo", JSONObject().put("lat", geoLat).put("lng", geoLng))
        // In org.json, putting a null value removes the key, so a null `deliverySlot` is left out
        // of the payload.
        val payload = JSONObject().put("paymentMethod", paymentMethod).put("deliveryAddress", addr).put("deliverySlot", deliverySlot)
        if (installmentPlan != null) payload.put("installmentPlan", installmentPlan)
        // The cart token tells the server which cart to turn into the order; only the reference
        // and status are kept from the reply.
        val o = body(call("/orders", "POST", auth, payload, cartHeaders(cartToken))).getJSONObject("data")
        CreatedOrder(o.optString("ref"), o.optString("status"))
    }

    suspend fun payOrder(auth: String?, ref: String, phone: String): PayInfo = withContext(Dispatchers.IO) {
        // Unlike order creation, no cart header is sent; the order is identified by `ref` in the
        // path.
        val o = body(call("/orders/$ref/pay", "POST", auth, JSONObject().put("phone", phone))).getJSONObject("data")
        // The amount is read from the `amount2` field through `intOf`, so it is 0 when that field
        // is missing.
        PayInfo(o.intOf("amount2"), o.optString("moneyType"), o.strOrNull("status"))
    }

    suspend fun paymentStatus(auth: String?, ref: String): PaymentStatus = withContext(Dispatchers.IO) {
        val o = body(call("/orders/$ref/payment-status", "GET", auth)).getJSONObject("data")
        PaymentStatus(o.optString("orderStatus"), o.optString("paymentStatus"))
    }

    // ---- Auth ----
    suspend fun login(cartToken: String, email: String, password: String): String = withContext(Dispatchers.IO) {
        // Sends the cart token together with the credentials; `getString` throws when the response
        // carries no token.
        body(call("/auth/login", "POST", null, JSONObject().put("email", email).put("password", password), cartHeaders(cartToken)))
            .getJSONObject("data").getString("token")
    }

    suspend fun register(cartToken: String, email: String, password: String, firstName: String, lastName: String): String = withContext(Dispatchers.IO) {
        val payload = JSONObject().put("email", email).put("password", password).put("firstName", firstName).put("lastName", lastName)
        // Builds the payload the same way as `login` and likewise returns only the token from
        // `data`.
        body(call("/auth/register", "POST", null, payload, cartHeaders(cartToken))).getJSONObject("data").getString("token")
    }
}
