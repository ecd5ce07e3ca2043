/*
 * Holds one order as the admin sees it: integer money amounts, customer and delivery fields, plus
 * its lines, fulfillments and timeline.
 */
package com.example.massyca.data

/**
 * Nullable fields such as createdAt, couponCode and the address parts may be absent.
 */
data class AdminOrderDetail(
    val id: String, val ref: String, val status: String, val createdAt: String?,
    val subtotal: Int, val discount: Int, val deliveryFee: Int, val total: Int,
    val paymentMethod: String, val couponCode: String?,
    val customerName: String, val customerPhone: String?,
    val zone: String?, val quartier: String?, val line1: String?,
    val indications: String?, val recipientPhone: String?,
    val items: List<AdminLine>,
    val fulfillments: List<AdminFulfillment>,
    val timeline: List<TimelineEntry>,
)
