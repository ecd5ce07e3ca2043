/*
 * Courier snapshot whose phone, coordinates and photo may be null; photo defaults to null.
 */
package com.example.massyca.data

data class TrackingCourier(
    val name: String,
    val phone: String?,
    val online: Boolean,
    val lat: Double?,
    val lng: Double?,
    val photo: String? = null,
)
