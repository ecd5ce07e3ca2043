/*
 * Immutable vendor profile pairing a name with a nullable logo string.
 */
package com.example.massyca.data

data class VendorProfile(
    val name: String,
    val logo: String?
)
