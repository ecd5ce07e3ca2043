/*
 * Names an item with its available count and an optional image.
 */
package com.example.massyca.data

data class LowStockItem(val name: String, val image: String?, val available: Int)
