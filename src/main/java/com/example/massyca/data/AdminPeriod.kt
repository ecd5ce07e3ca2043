/*
 * Holds the length of a stats period as a count of days.
 */
package com.example.massyca.data

data class AdminPeriod(val days: Int)
