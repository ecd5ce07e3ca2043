/*
 * Immutable order snapshot bundling line items, an optional TrackingCourier, and nullable
 * destination coordinates, zone, quartier and code.
 */
package com.example.massyca.data

data class TrackingOrder(
    val ref: String,
    val status: String,
    val deliveryStatus: String,
    val total: Int,
    val items: List<LineItem>,
    val code: String?,
    val courier: TrackingCourier?,
    val destLat: Double?,
    val destLng: Double?,
    val zone: String?,
    val quartier: String?,
)
