/*
 * Holds one courier's id, name, optional phone and zone, online flag and activeCount.
 */
package com.example.massyca.data

data class CourierLite(
    val id: String,
    val name: String,
    val phone: String?,
    val online: Boolean,
    val zone: String?,
    val activeCount: Int
)
