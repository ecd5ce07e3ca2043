/*
 * Names a line item with its qty; image defaults to null.
 */
package com.example.massyca.data

data class LineItem(val name: String, val qty: Int, val image: String? = null)
