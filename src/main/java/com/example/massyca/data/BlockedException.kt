/*
 * Unchecked exception carrying only a message, so no throws declaration is needed.
 */
package com.example.massyca.data

class BlockedException(message: String) : RuntimeException(message)
