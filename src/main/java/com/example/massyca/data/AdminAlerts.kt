package com.example.massyca.data

/** Admin alert counts: awaiting validation, low stock, pending vendors, expiring coupons. */
data class AdminAlerts(
    val awaitingValidation: Int,
    val lowStock: Int,
    val pendingVendors: Int,
    val expiringCoupons: Int,
)
