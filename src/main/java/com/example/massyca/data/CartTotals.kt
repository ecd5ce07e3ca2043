/*
 * Cart amounts as integers; total is supplied, not computed here.
 */
package com.example.massyca.data

data class CartTotals(val subtotal: Int, val discount: Int, val shipping: Int, val total: Int)
