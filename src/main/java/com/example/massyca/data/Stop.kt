/*
 * One delivery stop: order refs, status, optional pickup code, items, address fields and nullable
 * coordinates.
 */
package com.example.massyca.data

data class Stop(
    val orderRef: String,
    val fulfillmentId: String,
    val status: String,
    val pickupCode: String?,
    val items: List<LineItem>,
    val zone: String,
    val quartier: String,
    val line1: String,
    val lat: Double?,
    val lng: Double?,
)
