package com.example.massyca

/** Config centralisée. */
object Config {
    /** BuildConfig's URL unless the system property massyca.baseUrl points elsewhere (read when used). */
    val BASE_URL get() = System.getProperty("massyca.baseUrl") ?: BuildConfig.MASSYCA_BASE_URL
    val API get() = "$BASE_URL/api/v1"
    // OSRM pour le calcul d'itinéraire (propriété massyca.osrmUrl, sinon BuildConfig).
    val OSRM get() = System.getProperty("massyca.osrmUrl") ?: BuildConfig.MASSYCA_OSRM_URL

    /** Normalise une image renvoyée par l'API (absolue ou relative). */
    fun imageUrl(path: String?): String? {
        if (path.isNullOrBlank()) return null
        // Anything starting with "http" (https too) passes unchanged; "img/a.png" becomes BASE_URL
        // + "/img/a.png", avoiding a missing or doubled slash.
        return if (path.startsWith("http")) path else "$BASE_URL${if (path.startsWith("/")) path else "/$path"}"
    }
}
