package com.example.massyca.data

/**
 * Holds a user's id and role; the other fields may be null, and avatar defaults to null.
 */
data class Me(
    val id: String,
    val role: String,
    val firstName: String?,
    val email: String?,
    val avatar: String? = null
)
