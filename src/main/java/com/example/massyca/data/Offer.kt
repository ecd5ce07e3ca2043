/*
 * Ties an order ref and fulfillmentId to items, zone, quartier and nullable lat/lng.
 */
package com.example.massyca.data

data class Offer(
    val orderRef: String,
    val fulfillmentId: String,
    val items: List<LineItem>,
    val zone: String,
    val quartier: String,
    val lat: Double?,
    val lng: Double?
)
