package com.example.massyca.ui

import android.content.Context
import android.view.MotionEvent
import android.view.View
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.toArgb
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.core.content.ContextCompat
import com.example.massyca.ui.theme.Forest
import com.example.massyca.ui.theme.Orange
import kotlin.math.atan2
import kotlin.math.cos
import kotlin.math.sin
import kotlin.math.sqrt
import org.osmdroid.events.MapEventsReceiver
import org.osmdroid.library.R
import org.osmdroid.tileprovider.tilesource.TileSourceFactory
import org.osmdroid.tileprovider.tilesource.XYTileSource
import org.osmdroid.util.BoundingBox
import org.osmdroid.util.GeoPoint
import org.osmdroid.views.MapView
import org.osmdroid.views.overlay.MapEventsOverlay
import org.osmdroid.views.overlay.Marker
import org.osmdroid.views.overlay.Polyline

/** The theme's brand colours as ARGB ints, for the map's Android drawables and paints. */
private val FOREST = Forest.toArgb()
private val ORANGE = Orange.toArgb()

// ── Style de carte : OpenStreetMap "Voyager" (CartoDB) — rendu coloré et clair ──
private val VOYAGER = XYTileSource(
    "CartoVoyager", 1, 20, 256, ".png",
    arrayOf(
        "https://a.basemaps.cartocdn.com/rastertiles/voyager/",
        "https://b.basemaps.cartocdn.com/rastertiles/voyager/",
        "https://c.basemaps.cartocdn.com/rastertiles/voyager/"
    ),
    "© OpenStreetMap, © CARTO"
)

/** Centre par défaut : Libreville. */
val LIBREVILLE_CENTER = GeoPoint(0.4162, 9.4673)

/** Distance en km entre deux coordonnées (formule de Haversine). */
fun distanceKm(lat1: Double, lng1: Double, lat2: Double, lng2: Double): Double {
    // This is the mean Earth radius in km. For example, one degree of latitude at a fixed
    // longitude gives about 6371 × π/180 ≈ 111.2 km.
    val r = 6371.0
    val dLat = Math.toRadians(lat2 - lat1)
    val dLng = Math.toRadians(lng2 - lng1)
    val a = sin(dLat / 2) * sin(dLat / 2) +
        cos(Math.toRadians(lat1)) * cos(Math.toRadians(lat2)) * sin(dLng / 2) * sin(dLng / 2)
    return r * 2 * atan2(sqrt(a), sqrt(1 - a))
}

/**
 * The drawable is mutated before tinting so the tint stays on this marker and does not spread to
 * other markers that load the same resource.
 */
private fun coloredMarker(mapView: MapView, p: MapPoint): Marker {
    val m = Marker(mapView)
    m.position = GeoPoint(p.lat, p.lng)
    m.setAnchor(Marker.ANCHOR_CENTER, Marker.ANCHOR_BOTTOM)
    m.title = p.label
    val d = ContextCompat.getDrawable(mapView.context, R.drawable.marker_default)?.mutate()
    d?.setTint(if (p.mine) ORANGE else FOREST)
    if (d != null) m.icon = d
    return m
}

/**
 * Carte multi-points. Les marqueurs s'ajoutent correctement
 * (via remember + dépendance de recomposition) et le cadrage s'adapte aux points.
 * Une [route] (polyligne) peut être tracée entre deux points ; [focus] centre la vue
 * sur un point précis (sinon le cadrage couvre tous les points).
 */
@Composable
fun LocatorMap(
    points: List<MapPoint>,
    focus: Pair<Double, Double>? = null,
    route: List<Pair<Double, Double>>? = null,
    onSelect: (Int) -> Unit = {},
    modifier: Modifier = Modifier
) {
    AndroidView(
        modifier = modifier,
        factory = { ctx ->
            MapView(ctx).apply {
                setTileSource(VOYAGER)
                setMultiTouchControls(true)
                controller.setZoom(13.0)
            }
        },
        update = remember(points, focus, route, onSelect) {
            { mapView: MapView ->
                mapView.overlays.clear()
                // Tracé de la route (polyligne orange) avant les marqueurs
                route?.let { pairs: List<Pair<Double, Double>> ->
                    if (pairs.size > 1) {
                        val line = Polyline()
                        line.setPoints(pairs.map { GeoPoint(it.first, it.second) })
                        line.outlinePaint.color = ORANGE
                        line.outlinePaint.strokeWidth = 12f
                        mapView.overlays.add(line)
                    }
                }
                points.forEach { p ->
                    val m = coloredMarker(mapView, p)
                    // This listener replaces the marker's default click handling. Returning true
                    // marks the tap as handled.
                    m.setOnMarkerClickListener { marker: Marker, mv: MapView ->
                        val idx = p.cardIndex
                        // Markers without a card index still recentre the view but select nothing.
                        if (idx != null) onSelect(idx)
                        mv.controller.animateTo(marker.position)
                        true
                    }
                    mapView.overlays.add(m)
                }
                when {
                    focus != null -> {
                        mapView.controller.animateTo(GeoPoint(focus.first, focus.second))
                        mapView.controller.setZoom(16.0)
                    }
                    else -> {
                        // With no points and no focus, neither branch runs, so the previous zoom
                        // and centre stay as they are.
                        val geo = points.map { GeoPoint(it.lat, it.lng) }
                        when {
                            geo.size == 1 -> {
                                mapView.controller.setZoom(15.0)
                                mapView.controller.setCenter(geo[0])
                            }
                            // Fitting the bounds needs the view's size, so it waits until after
                            // layout. A failure here leaves the current framing in place.
                            geo.size > 1 -> mapView.post {
                                try {
                                    // The box is fitted without animation and with a 90-pixel
                                    // margin so edge markers are not clipped.
                                    mapView.zoomToBoundingBox(BoundingBox.fromGeoPoints(geo), false, 90)
                                } catch (_: Exception) {
                                }
                            }
                        }
                    }
                }
                mapView.invalidate()
            }
        }
    )
}

/**
 * Carte pour situer le lieu de livraison : toucher pour placer le marqueur,
 * glisser le repère pour ajuster. Centrée par défaut sur Libreville.
 */
@Composable
fun LocationPickerMap(
    lat: Double?,
    lng: Double?,
    onPick: (Double, Double) -> Unit,
    modifier: Modifier = Modifier
) {
    // La carte ne doit PAS être recréée à chaque changement de position (le
    // glisser du repère la recréerait alors en boucle). On la crée une seule fois,
    // et on ne DÉPLACE que le marqueur dans le bloc update.
    AndroidView(
        modifier = modifier.fillMaxWidth().height(260.dp),
        factory = remember(lat, lng, onPick) {
            { ctx: Context ->
                MapView(ctx).apply {
                    setTileSource(VOYAGER)
                    setMultiTouchControls(true)
                    // Both coordinates are needed for the initial centre. If either is null, the
                    // map starts zoomed out over Libreville.
                    if (lat != null && lng != null) {
                        controller.setZoom(16.0)
                        controller.setCenter(GeoPoint(lat, lng))
                    } else {
                        controller.setZoom(13.0)
                        controller.setCenter(LIBREVILLE_CENTER)
                    }
                    // Empêcher les parents d'intercepter le glisser (toucher) :
                    // sinon la fiche coulissante/scrollable intercepte le toucher
                    // et le repère de livraison ne peut pas être déplacé sur la carte.
                    setOnTouchListener { v: View, event: MotionEvent ->
                        when (event.action) {
                            MotionEvent.ACTION_DOWN, MotionEvent.ACTION_MOVE ->
                                v.parent?.requestDisallowInterceptTouchEvent(true)
                            MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL ->
                                v.parent?.requestDisallowInterceptTouchEvent(false)
                        }
                        false // on ne consomme pas : la carte continue le pan/zoom
                    }
                    val receiver = object : MapEventsReceiver {
                        // A confirmed single tap reports its position, and the new marker appears
                        // when lat and lng come back through update. Long presses return false so
                        // they pass through.
                        override fun singleTapConfirmedHelper(p: GeoPoint): Boolean {
                            onPick(p.latitude, p.longitude)
                            return true
                        }
                        override fun longPressHelper(p: GeoPoint): Boolean = false
                    }
                    overlays.add(MapEventsOverlay(receiver))
                }
            }
        },
        update = remember(lat, lng, onPick) {
            { mapView: MapView ->
                // Supprimer l'ancien marqueur puis replacer celui pris en compte
                mapView.overlays.removeAll { it is Marker }
                // Only Marker overlays are removed above, so the tap overlay added at creation
                // stays in place.
                if (lat != null && lng != null) {
                    val m = Marker(mapView)
                    m.position = GeoPoint(lat, lng)
                    m.setAnchor(Marker.ANCHOR_CENTER, Marker.ANCHOR_BOTTOM)
                    // If either coordinate is null, no marker is placed and only a tap can set the
                    // position.
                    m.isDraggable = true
                    m.title = "Lieu de livraison"
                    val d = ContextCompat.getDrawable(mapView.context, R.drawable.marker_default)?.mutate()
                    d?.setTint(ORANGE)
                    if (d != null) m.icon = d
                    m.setOnMarkerDragListener(object : Marker.OnMarkerDragListener {
                        override fun onMarkerDrag(marker: Marker) {}
                        override fun onMarkerDragStart(marker: Marker) {}
                        // The position is reported only when the drag ends, not on every move, so
                        // the caller gets one update per drag.
                        override fun onMarkerDragEnd(marker: Marker) {
                            onPick(marker.position.latitude, marker.position.longitude)
                        }
                    })
                    mapView.overlays.add(m)
                }
                mapView.invalidate()
            }
        }
    )
}

/** Petite carte centrée sur les coordonnées du client. */
@Composable
fun ClientMap(lat: Double, lng: Double, modifier: Modifier = Modifier) {
    AndroidView(
        modifier = modifier.fillMaxWidth().height(170.dp),
        factory = remember(lat, lng) {
            { ctx: Context ->
                MapView(ctx).apply {
                    setTileSource(TileSourceFactory.MAPNIK)
                    setMultiTouchControls(true)
                    val point = GeoPoint(lat, lng)
                    controller.setZoom(15.0)
                    controller.setCenter(point)
                    // The marker is created only here; update moves it along with the centre.
                    val marker = Marker(this)
                    marker.position = point
                    marker.setAnchor(Marker.ANCHOR_CENTER, Marker.ANCHOR_BOTTOM)
                    marker.title = "Client"
                    overlays.add(marker)
                }
            }
        },
        update = remember(lat, lng) {
            { mapView: MapView ->
                mapView.overlays.filterIsInstance<Marker>().firstOrNull()?.position = GeoPoint(lat, lng)
                mapView.controller.setCenter(GeoPoint(lat, lng))
            }
        }
    )
}
