/*
 * One page of product summaries, with the page index, page count and total.
 */
package com.example.massyca.data

data class ProductPage(val items: List<Product>, val page: Int, val pages: Int, val total: Int)
