/*
 * Full product record whose stock availability is derived from stock and reserved.
 */
package com.example.massyca.data

data class ProductDetail(
    val id: String,
    val slug: String,
    val name: String,
    val price: Int,
    val salePrice: Int?,
    val images: List<String>,
    val rating: Double,
    val description: String?,
    val brand: String?,
    val sku: String?,
    val categoryName: String?,
    val categorySlug: String?,
    val vendorName: String?,
    val vendorSlug: String?,
    val stock: Int,
    val reserved: Int
) {
    /**
     * Reserved units are subtracted and the result is floored at zero, so stock 3 and reserved 5
     * give 0.
     */
    val available: Int get() = (stock - reserved).coerceAtLeast(0)
    val inStock: Boolean get() = available > 0
}
