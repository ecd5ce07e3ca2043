/*
 * Summarizes an order by ref, status, Int total and a nullable createdAt string.
 */
package com.example.massyca.data

data class OrderSummary(
    val ref: String,
    val status: String,
    val total: Int,
    val createdAt: String?
)
