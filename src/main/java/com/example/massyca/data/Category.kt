/*
 * Category record in which only the image is optional.
 */
package com.example.massyca.data

data class Category(val id: String, val slug: String, val name: String, val image: String?)
