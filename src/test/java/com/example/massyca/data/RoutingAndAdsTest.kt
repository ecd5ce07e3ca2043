/*
 * Checks Routing.route against a canned OSRM answer and AdsApi.fetch against canned promo answers.
 * The massyca.osrmUrl system property is pointed at the mock server before each test and restored
 * afterwards, so later tests see the value they started with. The route path shows the argument
 * order: route(1.0, 2.0, 3.0, 4.0) asks for "2.0,1.0;4.0,3.0". Each latitude, longitude pair is
 * therefore sent as longitude,latitude.
 */
package com.example.massyca.data

import com.example.massyca.Backend
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class RoutingAndAdsTest {
    @get:Rule val backend = Backend()
    private var savedOsrm: String? = null
    /**
     * The start is (lat 1, lng 2) and the end is (lat 3, lng 4), both written longitude first.
     */
    private val path = "GET /route/v1/driving/2.0,1.0;4.0,3.0"

    @Before fun pointOsrmHere() {
        savedOsrm = System.getProperty("massyca.osrmUrl")
        // url("/") ends in a slash, and the request path starts with one, so the slash is trimmed
        // to avoid a double slash.
        System.setProperty("massyca.osrmUrl", backend.server.url("/").toString().trimEnd('/'))
    }

    @After fun restoreOsrm() {
        // System.setProperty throws on a null value, so a property that was unset before is
        // cleared instead.
        if (savedOsrm == null) System.clearProperty("massyca.osrmUrl") else System.setProperty("massyca.osrmUrl", savedOsrm!!)
    }

    @Test
    fun routeWithoutOkCodeIsNull() {
        // The body is well formed, but its code is not "Ok", so no route is returned.
        backend.on(path, """{"code":"NoRoute","routes":[]}""", raw = true)
        assertNull(runBlocking { Routing.route(1.0, 2.0, 3.0, 4.0) })
    }

    @Test
    fun routeReadsPointsStepsDistanceAndMinutes() {
        // Each key is "type|modifier" and maps to the expected French instruction, with N as the
        // road name. continue|right and the unknown notification both give "Continuez sur N".
        // rotary and roundabout share one text.
        val cases = listOf(
            "depart|" to "Départ sur la route", "arrive|" to "Arrivée chez le client",
            "turn|left" to "Tournez à gauche sur N", "continue|right" to "Continuez sur N",
            "merge|" to "Insérez-vous sur N", "rotary|" to "Au rond-point, prenez N",
            "roundabout|" to "Au rond-point, prenez N",
            "fork|slight left" to "À l'embranchement, légèrement à gauche vers N",
            "end of road|slight right" to "Au bout de la route, légèrement à droite sur N",
            "new name|sharp left" to "Prenez franchement à gauche sur N",
            "new name|sharp right" to "Prenez franchement à droite sur N",
            "new name|uturn" to "Prenez demi-tour sur N", "new name|straight" to "Prenez tout droit sur N",
            "notification|" to "Continuez sur N",
        )
        // Only the first step has an empty road name, so the departure text is checked without
        // one. All the other steps are named N.
        val steps = cases.mapIndexed { i, (m, _) ->
            val (type, mod) = m.split("|")
            """{"name":"${if (i == 0) "" else "N"}","maneuver":{"type":"$type","modifier":"$mod"}}"""
        }
        // Coordinates come as [lng, lat] and are expected back as (lat, lng) pairs. A distance of
        // 12345 m gives 12.345 km. A duration of 754 s is 12.57 min and is expected as 12, so the
        // minutes are not rounded up.
        backend.on(path, """{"code":"Ok","routes":[{"distance":12345,"duration":754,
            "geometry":{"coordinates":[[2.0,1.0],[4.0,3.0]]},"legs":[{"steps":$steps}]}]}""", raw = true)
        val r = runBlocking { Routing.route(1.0, 2.0, 3.0, 4.0) }!!
        assertEquals(listOf(1.0 to 2.0, 3.0 to 4.0), r.points)
        assertEquals(cases.map { it.second }, r.steps.map { it.instruction })
        assertEquals(12.345, r.distanceKm, 1e-9)
        assertEquals(12, r.durationMin)
    }

    @Test
    fun adsGiveNullOnNoContentErrorOrBlankImageAndClampAspect() {
        // The promo answer is re-registered on every call, so each fetch sees only the latest
        // status and body.
        fun ad(status: Int, body: String): AdCreative? {
            backend.on("GET /promos", body, status, raw = true)
            return runBlocking { AdsApi.fetch("home") }
        }
        // 204 with no body gives no ad.
        assertNull(ad(204, ""))
        // An error status gives null even when the body holds an image.
        assertNull(ad(500, """{"data":{"image":"a.png"}}"""))
        // A blank image name also gives null.
        assertNull(ad(200, """{"data":{"image":" "}}"""))
        // An aspectW of 0 is raised to 1, and aspectH 2 is kept, so the ratio is never zero wide.
        val a = ad(200, """{"data":{"image":"a.png","zone":{"aspectW":0,"aspectH":2}}}""")!!
        assertEquals(1 to 2, a.aspectW to a.aspectH)
    }
}
