/*
 * A labelled map coordinate; mine and cardIndex default to false and null.
 */
package com.example.massyca.ui

data class MapPoint(val lat: Double, val lng: Double, val label: String, val mine: Boolean = false, val cardIndex: Int? = null)
