/*
 * The line total uses salePrice when it is set: price 100, sale 80 and qty 3 give 240.
 */
package com.example.massyca.data

data class CartLine(
    val id: String, val slug: String, val name: String, val image: String?,
    val price: Int, val salePrice: Int?, val qty: Int
) { val unit: Int get() = salePrice ?: price; val lineTotal: Int get() = unit * qty }
