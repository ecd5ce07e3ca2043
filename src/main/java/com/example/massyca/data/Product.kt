/*
 * Summary product record in which salePrice, image and vendorName may be absent.
 */
package com.example.massyca.data

data class Product(
    val id: String,
    val slug: String,
    val name: String,
    val price: Int,
    val salePrice: Int?,
    val image: String?,
    val rating: Double,
    val vendorName: String?
)
