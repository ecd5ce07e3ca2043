package com.example.massyca

/** Config centralisée. */
object Config {
    val BASE_URL = "https://api.store.example"
    val API = "$BASE_URL/api/v1"
    // OSRM public pour le calcul d'itinéraire.
    val OSRM = "https://router.project-osrm.org"

    /** Normalise une image renvoyée par l'API (absolue ou relative). */
    fun imageUrl(path: String?): String? {
        if (path.isNullOrBlank()) return null
        // Anything starting with "http" (https too) passes unchanged; "img/a.png" becomes BASE_URL
        // + "/img/a.png", avoiding a missing or doubled slash.
        return if (path.startsWith("http")) path else "$BASE_URL${if (path.startsWith("/")) path else "/$path"}"
    }
}
