/*
 * Holds one ad's title, image, aspect ratio and click path.
 */
package com.example.massyca.data

data class AdCreative(
    val id: String,
    val title: String,
    val image: String,
    val aspectW: Int,
    val aspectH: Int,
    val clickPath: String,
)
