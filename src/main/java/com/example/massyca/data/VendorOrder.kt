/*
 * Immutable vendor order record with line items, an integer total and a nullable zone.
 */
package com.example.massyca.data

data class VendorOrder(
    val orderRef: String,
    val status: String,
    val total: Int,
    val items: List<LineItem>,
    val zone: String?
)
