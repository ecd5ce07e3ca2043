/*
 * Pairs an order's status string with its payment status string.
 */
package com.example.massyca.data

data class PaymentStatus(val orderStatus: String, val paymentStatus: String)
