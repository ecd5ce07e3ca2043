/*
 * Represents a checkout outcome as one of four sealed cases, so a `when` over them can be
 * exhaustive.
 */
package com.example.massyca

sealed interface CheckoutResult {
    data class Success(val ref: String) : CheckoutResult
    data class Pending(val ref: String) : CheckoutResult
    data class Failed(val ref: String, val reason: String) : CheckoutResult
    data class Auth(val message: String) : CheckoutResult
}
