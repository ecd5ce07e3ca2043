/*
 * Pairs an order ref with its status; equality compares both strings.
 */
package com.example.massyca.data

data class CreatedOrder(val ref: String, val status: String)
