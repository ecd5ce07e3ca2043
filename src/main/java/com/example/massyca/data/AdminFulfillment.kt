package com.example.massyca.data

/** One vendor's slice of an order, as seen by the admin. */
data class AdminFulfillment(
    val id: String,
    val vendorName: String,
    val status: String,
    /** The courier's name, or null when unassigned. */
    val courierName: String?,
    val items: List<AdminLine>,
)
