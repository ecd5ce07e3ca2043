package com.example.massyca.data

/** Itinéraire + instructions détaillées (une RouteStep par manœuvre). */
data class Route(
    val points: List<Pair<Double, Double>>,
    val steps: List<RouteStep>,
    val distanceKm: Double,
    val durationMin: Int,
)
