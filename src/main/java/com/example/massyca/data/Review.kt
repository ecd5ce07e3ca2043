/*
 * Holds one review: an id, an integer rating, and nullable title and body.
 */
package com.example.massyca.data

data class Review(val id: String, val rating: Int, val title: String?, val body: String?)
