/*
 * Records one day's order count and revenue, revenue held as Long.
 */
package com.example.massyca.data

data class DayPoint(val day: String, val orders: Int, val revenue: Long)
