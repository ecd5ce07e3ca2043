/*
 * Pairs a text label with an integer count.
 */
package com.example.massyca.data

data class Slice(val label: String, val count: Int)
