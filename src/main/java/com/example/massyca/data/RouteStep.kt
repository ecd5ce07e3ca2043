/*
 * Pairs one maneuver's readable instruction with its length; Routing fills the length in metres.
 */
package com.example.massyca.data

data class RouteStep(val instruction: String, val distanceM: Double)
