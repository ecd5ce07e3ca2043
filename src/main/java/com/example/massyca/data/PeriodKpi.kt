/*
 * Holds a metric's current value alongside its value for the previous period.
 */
package com.example.massyca.data

data class PeriodKpi(val current: Long, val previous: Long)
