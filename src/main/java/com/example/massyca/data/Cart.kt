/*
 * count sums quantities, so lines of qty 3 and 2 give 5.
 */
package com.example.massyca.data

data class Cart(val items: List<CartLine>, val totals: CartTotals, val couponCode: String?) {
    val count: Int get() = items.sumOf { it.qty }
}
