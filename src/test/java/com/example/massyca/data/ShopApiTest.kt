/*
 * Runs ShopApi against the mock server and checks both the requests it builds and how it reads the
 * answers. The product query leaves out blank or default filters. A product page without meta gets
 * page counts from its items. Cart calls carry the cart token header, and payOrder does not.
 * createOrder sends a geo point only when both coordinates are present.
 */
package com.example.massyca.data

import com.example.massyca.Backend
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ShopApiTest {
    @get:Rule val backend = Backend()

    @Test
    fun productsQueryDropsEmptyParamsAndParsesAPageWithoutMeta() {
        // A bare array with no page meta, where the second product has a sale price.
        backend.on("GET /products", """[{"_id":"p1","price":1000,"images":["a.jpg","b.jpg"]},{"_id":"p2","price":500,"salePrice":400}]""")
        // q holds a space and an ampersand, sort is blank, and onSale is false.
        val page = runBlocking { ShopApi.products(q = "robe rouge&co", sort = " ", onSale = false, minPrice = 500) }
        // q is form-encoded, so the space becomes + and & becomes %26. The blank sort and the
        // false onSale are left out. page=1 and limit=12 are added by default, ahead of minPrice.
        assertEquals("q=robe+rouge%26co&page=1&limit=12&minPrice=500",
            backend.got("GET /products").single().requestUrl!!.encodedQuery)
        val (p1, p2) = page.items
        // The card image is the first entry of images.
        assertEquals("a.jpg", p1.image)
        // A missing salePrice reads as null, not 0.
        assertNull(p1.salePrice)
        assertEquals(400, p2.salePrice)
        // Without meta the answer is page 1 of 1, and total is the item count, here 2.
        assertEquals(listOf(1, 1, 2), listOf(page.page, page.pages, page.total))
    }

    @Test
    fun productDetailSkipsBlankImages() {
        // The empty string between the two images is dropped.
        backend.on("GET /products/robe", """{"slug":"robe","images":["a.jpg","","b.jpg"]}""")
        assertEquals(listOf("a.jpg", "b.jpg"), runBlocking { ShopApi.productDetail("robe") }.images)
    }

    @Test
    fun cartCallsCarryTheCartTokenButPayOrderDoesNot() {
        // The unit price is salePrice when given (800), otherwise price (500). The second line has
        // no qty and reads as 1.
        backend.on("GET /cart", """{"items":[
            {"_id":"l1","product":{"price":1000,"salePrice":800},"qty":2},{"_id":"l2","product":{"price":500}}],
            "totals":{"subtotal":2100,"discount":100,"shipping":500,"total":2500},"coupon":{"code":"MASSY10"}}""")
        backend.on("POST /orders/MC-1/pay", """{"amount2":2500}""")
        // The cart token ct1 and the user token t1 are passed as separate arguments.
        val cart = runBlocking { ShopApi.getCart("ct1", "t1") }
        runBlocking { ShopApi.payOrder("t1", "MC-1", "770000000") }
        assertEquals(listOf(800, 500), cart.items.map { it.unit })
        assertEquals(listOf(2, 1), cart.items.map { it.qty })
        assertEquals(CartTotals(2100, 100, 500, 2500), cart.totals)
        assertEquals("MASSY10", cart.couponCode)
        // Only the cart call sends the cart token header, and its value is ct1.
        assertEquals("ct1", backend.got("GET /cart").single().getHeader(ShopApi.CART_HEADER))
        assertNull(backend.got("POST /orders/MC-1/pay").single().getHeader(ShopApi.CART_HEADER))
    }

    @Test
    fun createOrderSendsGeoOnlyWithBothCoordinates() {
        backend.on("POST /orders", """{"ref":"MC-1"}""")
        fun address(lat: Double?, lng: Double?): JSONObject {
            // Places an order with only the two coordinates varying, then returns the
            // deliveryAddress from the body of the latest POST.
            runBlocking { ShopApi.createOrder("t1", "ct1", "CASH_ON_DELIVERY", "Z", "Q", "L", null, "77", lat, lng, null, null) }
            return JSONObject(backend.got("POST /orders").last().body.readUtf8()).getJSONObject("deliveryAddress")
        }
        // With the longitude missing, the address has no geo field at all.
        assertFalse(address(14.7, null).has("geo"))
        // With both coordinates given, geo carries them, checked here through lng.
        assertEquals(-17.4, address(14.7, -17.4).getJSONObject("geo").getDouble("lng"), 0.0)
    }
}
