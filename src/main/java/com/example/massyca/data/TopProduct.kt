/*
 * Immutable value holding a product's name, optional image, quantity and Long revenue.
 */
package com.example.massyca.data

data class TopProduct(val name: String, val image: String?, val qty: Int, val revenue: Long)
