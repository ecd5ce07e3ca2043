/*
 * Fetches a driving route between two coordinates from an OSRM server and turns its JSON reply
 * into a Route. route runs the blocking request on the IO dispatcher and keeps only the first
 * route and its first leg. It converts each step into a French sentence through instruction. A
 * missing body, a code other than "Ok" or an empty route list yields null.
 */
package com.example.massyca.data

import com.example.massyca.Config
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.OkHttpClient
import okhttp3.Request
import org.json.JSONObject

object Routing {
    private val client = OkHttpClient()

    /** Itinéraire OSRM entre deux points, ou null si aucun trajet. */
    suspend fun route(fromLat: Double, fromLng: Double, toLat: Double, toLng: Double): Route? =
        withContext(Dispatchers.IO) {
            // OSRM puts longitude before latitude in each pair, so the order is swapped from the
            // parameters.
            val url = "${Config.OSRM}/route/v1/driving/" +
                "$fromLng,$fromLat;$toLng,$toLat?overview=full&geometries=geojson&steps=true"
            // use closes the response, and a null body ends the call with null.
            val body = client.newCall(Request.Builder().url(url).build()).execute()
                .use { it.body?.string() } ?: return@withContext null
            val json = JSONObject(body)
            if (json.optString("code") != "Ok") return@withContext null
            val routes = json.optJSONArray("routes") ?: return@withContext null
            if (routes.length() == 0) return@withContext null
            val r = routes.getJSONObject(0)
            val coords = r.getJSONObject("geometry").getJSONArray("coordinates")
            // GeoJSON coordinates are [lng, lat]; each is flipped into a (lat, lng) pair.
            val pts = List(coords.length()) { i ->
                val c = coords.getJSONArray(i); c.getDouble(1) to c.getDouble(0)
            }
            val steps = buildList {
                // Only the first leg's steps are read; with no legs the list stays empty.
                r.optJSONArray("legs")?.takeIf { it.length() > 0 }?.getJSONObject(0)?.optJSONArray("steps")?.let { arr ->
                    for (i in 0 until arr.length()) {
                        val s = arr.getJSONObject(i)
                        add(RouteStep(instruction(s), s.optDouble("distance", 0.0)))
                    }
                }
            }
            // Metres become kilometres, and seconds become whole minutes with truncation: 754 s
            // gives 12 min.
            Route(pts, steps, r.optDouble("distance", 0.0) / 1000.0, (r.optDouble("duration", 0.0) / 60.0).toInt())
        }

    private fun instruction(step: JSONObject): String {
        val man = step.optJSONObject("maneuver") ?: JSONObject()
        val type = man.optString("type"); val mod = man.optString("modifier")
        // A blank or missing road name reads as "la route".
        val name = step.optString("name").ifBlank { "la route" }
        val dir = when (mod) {
            "left" -> "à gauche"; "right" -> "à droite"; "slight left" -> "légèrement à gauche"
            "slight right" -> "légèrement à droite"; "sharp left" -> "franchement à gauche"
            "sharp right" -> "franchement à droite"; "uturn" -> "demi-tour"; "straight" -> "tout droit"
            else -> ""
        }
        // Used for maneuver types not listed below; an unknown modifier leaves dir empty, so this
        // gives "Continuez sur".
        val sur = if (dir.isNotBlank()) "Prenez $dir sur $name" else "Continuez sur $name"
        return when (type) {
            "depart" -> "Départ sur $name"
            "arrive" -> "Arrivée chez le client"
            "turn" -> "Tournez $dir sur $name"
            "continue" -> "Continuez sur $name"
            "merge" -> "Insérez-vous sur $name"
            "rotary", "roundabout" -> "Au rond-point, prenez $name"
            "fork" -> "À l'embranchement, $dir vers $name"
            "end of road" -> "Au bout de la route, $dir sur $name"
            else -> sur
        }
    }
}
