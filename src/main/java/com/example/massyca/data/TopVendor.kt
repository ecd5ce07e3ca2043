/*
 * Immutable value holding a vendor's name, optional logo, order count and Long revenue.
 */
package com.example.massyca.data

data class TopVendor(val name: String, val logo: String?, val orders: Int, val revenue: Long)
