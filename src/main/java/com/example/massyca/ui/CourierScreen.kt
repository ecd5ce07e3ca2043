/*
 * Builds the courier's main Compose screen from the state flows of CourierViewModel: it asks for
 * location permission, starts the view model and sends a heartbeat every 30 s. Offers and then
 * stops feed two parallel structures, the map markers and a horizontal pager of cards. Both use
 * the same ordering, offers first and then stops, so a marker's cardIndex equals a pager page
 * index. Two shared states tie map and pager together: focusTarget holds the coordinates of the
 * visible page, which drive the route request, and pagerTarget holds a marker tap, which scrolls
 * the pager.
 */
package com.example.massyca.ui

import android.Manifest
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.pager.HorizontalPager
import androidx.compose.foundation.pager.rememberPagerState
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AssistChip
import androidx.compose.material3.AssistChipDefaults
import androidx.compose.material3.ElevatedCard
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.collectAsState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalHapticFeedback
import androidx.compose.ui.hapticfeedback.HapticFeedbackType
import androidx.compose.ui.unit.dp
import coil.compose.AsyncImage
import com.example.massyca.Config
import com.example.massyca.CourierViewModel
import com.example.massyca.data.LineItem
import com.example.massyca.data.Offer
import com.example.massyca.data.Stop
import com.example.massyca.ui.components.MassycaButton
import com.example.massyca.ui.components.MassycaButtonStyle
import com.google.android.gms.location.LocationServices
import kotlinx.coroutines.delay

// Écran du livreur : carte, itinéraire et fiches des offres et étapes en cours.

@Composable
fun CourierScreen(vm: CourierViewModel, onLogout: () -> Unit = {}) {
    // The context is only needed to obtain the fused location client in the heartbeat effect.
    val context = LocalContext.current
    val haptics = LocalHapticFeedback.current
    val offers by vm.offers.collectAsState()
    val stops by vm.stops.collectAsState()
    val online by vm.online.collectAsState()
    val myLat by vm.myLat.collectAsState()
    val myLng by vm.myLng.collectAsState()
    val route by vm.route.collectAsState()
    val blockedMsg by vm.blockedMessage.collectAsState()
    val avatarUrl by vm.avatar.collectAsState()
    val snackbarHost = remember { SnackbarHostState() }
    // This starts false, so until the permission result arrives the heartbeat loop sends
    // positionless heartbeats.
    var granted by remember { mutableStateOf(false) }

    // Compte bloqué : on affiche le message puis on appelle onLogout.
    LaunchedEffect(blockedMsg) {
        // showSnackbar suspends until the snackbar is dismissed or times out, so onLogout runs
        // only after the message has been shown; a null message does nothing.
        blockedMsg?.let {
            snackbarHost.showSnackbar(it)
            onLogout()
        }
    }
    // A single granted permission is enough, for example coarse only, since any() is true if at
    // least one value is true; denying both leaves granted false.
    val launcher = rememberLauncherForActivityResult(
        ActivityResultContracts.RequestMultiplePermissions()
    ) { result ->
        granted = result.values.any { it }
    }
    // With the Unit key this runs once when the screen enters composition. launch() returns at
    // once, so vm.start() is called without waiting for the user's answer.
    LaunchedEffect(Unit) {
        launcher.launch(arrayOf(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION))
        vm.start()
    }
    // Heartbeat toutes les 30 s avec la dernière position connue (ou sans position).
    LaunchedEffect(granted) {
        // Because granted is the key, the permission result cancels the running loop and starts a
        // new one, which sends a heartbeat immediately with the new permission state.
        val client = LocationServices.getFusedLocationProviderClient(context)
        while (true) {
            if (granted) {
                try {
                    // lastLocation can yield a null location, in which case heartbeat receives two
                    // nulls. The listeners fire asynchronously, so the heartbeat may be sent after
                    // the delay below has begun. The catch only covers exceptions thrown when the
                    // call is made; task failures go to the failure listener.
                    client.lastLocation
                        .addOnSuccessListener { loc -> vm.heartbeat(loc?.latitude, loc?.longitude) }
                        .addOnFailureListener { vm.heartbeat(null, null) }
                } catch (_: Exception) {
                    vm.heartbeat(null, null)
                }
            } else {
                vm.heartbeat(null, null)
            }
            // The delay is the loop's cancellation point, so the loop ends when the screen leaves
            // composition or granted changes.
            delay(30_000)
        }
    }

    // These copies into plain locals let the null checks below smart-cast, which the delegated
    // state properties do not allow.
    val mlat = myLat
    val mlng = myLng

    // Marqueurs de la carte : offres, puis étapes (numérotées à la suite des offres),
    // puis la position du livreur. Les éléments sans coordonnées sont ignorés.
    val mapPoints = remember(offers, stops, mlat, mlng) {
        // cardIndex maps a marker to a pager page. With 2 offers and 3 stops, the offers get 0 and
        // 1 and the stop at position 1 gets 2 + 1 = 3. The courier's own marker has no card.
        buildList {
            offers.forEachIndexed { i, o ->
                if (o.lat != null && o.lng != null) add(MapPoint(o.lat, o.lng, "Offre ${o.orderRef}", cardIndex = i))
            }
            stops.forEachIndexed { i, s ->
                if (s.lat != null && s.lng != null) add(MapPoint(s.lat, s.lng, s.orderRef, cardIndex = offers.size + i))
            }
            if (mlat != null && mlng != null) add(MapPoint(mlat, mlng, "Vous", mine = true))
        }
    }
    // Unlike mapPoints, this list keeps a null entry for items without coordinates, so its index
    // always equals the pager page index.
    val pagerLatLng = remember(offers, stops) {
        offers.map { o -> if (o.lat != null && o.lng != null) Pair(o.lat, o.lng) else null } +
            stops.map { s -> if (s.lat != null && s.lng != null) Pair(s.lat, s.lng) else null }
    }
    // One page per offer and per stop, with or without coordinates.
    val pagerCount = offers.size + stops.size

    // Cible active sur la carte (suivie par la carte et l'itinéraire).
    val focusTarget = remember { mutableStateOf<Pair<Double, Double>?>(null) }
    // Page demandée par un tap sur un marqueur (-1 : aucune).
    val pagerTarget = remember { mutableStateOf(-1) }
    // Panneau d'itinéraire détaillé, déplié au tap.
    var showSteps by remember { mutableStateOf(false) }

    // Recalcule l'itinéraire vers la cible active, ou l'efface s'il n'y a pas de cible.
    LaunchedEffect(focusTarget.value, mlat, mlng) {
        // Keying on mlat and mlng as well as the target means the route is requested again each
        // time the courier's position changes.
        val t = focusTarget.value
        // A null target, whether from a page without coordinates or from no pages at all, clears
        // the route.
        if (t != null) vm.loadRoute(t.first, t.second) else vm.clearRoute()
    }

    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text("Courses") },
                navigationIcon = {
                    avatarUrl?.let {
                        // The avatar is only shown when the view model has a URL; otherwise the
                        // navigation slot stays empty.
                        Box(modifier = Modifier.padding(start = 8.dp)) {
                            AsyncImage(
                                model = it,
                                contentDescription = null,
                                modifier = Modifier
                                    .size(32.dp)
                                    .clip(CircleShape),
                                contentScale = ContentScale.Crop
                            )
                        }
                    }
                },
                actions = {
                    AssistChip(
                        onClick = {},
                        label = { Text(if (online) "En ligne" else "Hors ligne") },
                        colors = if (online) {
                            // The chip only shows the status, since its onClick does nothing;
                            // online switches it to the secondary colour scheme.
                            AssistChipDefaults.assistChipColors(
                                containerColor = MaterialTheme.colorScheme.secondary,
                                labelColor = MaterialTheme.colorScheme.onSecondary)
                        } else {
                            AssistChipDefaults.assistChipColors()
                        }
                    )
                    TextButton(onClick = {
                        haptics.performHapticFeedback(HapticFeedbackType.LongPress)
                        onLogout()
                    }) { Text("Déconnexion") }
                }
            )
        },
        snackbarHost = { SnackbarHost(snackbarHost) }
    ) { pad ->
        Box(modifier = Modifier.padding(pad).fillMaxSize()) {
            // A single marker, even only the courier's own position, is enough to show the map
            // instead of the placeholder text.
            if (mapPoints.isNotEmpty()) {
                // The tapped index is stored as pagerTarget. The pager effect below acts only on
                // values within 0 until pagerCount, so any other index is ignored.
                LocatorMap(
                    points = mapPoints,
                    focus = focusTarget.value,
                    route = route?.points,
                    onSelect = { index -> pagerTarget.value = index },
                    modifier = Modifier.fillMaxSize(),
                )
            } else {
                Column(
                    modifier = Modifier.fillMaxSize(),
                    verticalArrangement = Arrangement.Center,
                    horizontalAlignment = Alignment.CenterHorizontally,
                ) {
                    Text(
                        "Activez la localisation pour afficher la carte.",
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        style = MaterialTheme.typography.bodyMedium,
                    )
                }
            }

            // Encart distance/durée de l'itinéraire. Plié : résumé + 1ère étape
            // significative. Déplié (tap) : toutes les étapes, défilables.
            route?.let { route ->
                Surface(
                    modifier = Modifier
                        .align(Alignment.TopCenter)
                        .fillMaxWidth()
                        .padding(12.dp)
                        .clickable { showSteps = !showSteps },
                    shape = RoundedCornerShape(14.dp),
                    color = MaterialTheme.colorScheme.primary,
                    contentColor = MaterialTheme.colorScheme.onPrimary,
                ) {
                    // The panel header is always visible, and a tap on the surface toggles
                    // showSteps between the summary and the full list.
                    Column(modifier = Modifier.padding(14.dp)) {
                        // distanceKm is shown with one decimal and durationMin as an integer, so
                        // 3.456 and 12 give "3.5 km · ~12 min". The default locale decides the
                        // decimal separator.
                        Text(
                            "%.1f km · ~%d min".format(route.distanceKm, route.durationMin),
                            style = MaterialTheme.typography.titleMedium,
                        )
                        // In the collapsed state, only one instruction is shown.
                        if (!showSteps) {
                            // 1ère étape qui ne commence pas par « Départ », sinon la toute première.
                            val first = route.steps.firstOrNull { !it.instruction.startsWith("Départ") }
                                ?: route.steps.firstOrNull()
                            // An empty step list shows no instruction at all, just the hint to
                            // expand.
                            if (first != null) {
                                Text(first.instruction, style = MaterialTheme.typography.bodyMedium)
                            }
                            Text(
                                "Appuyez pour l'itinéraire détaillé",
                                style = MaterialTheme.typography.labelSmall,
                            )
                        } else {
                            Spacer(Modifier.height(8.dp))
                            // The height cap of 240 dp combined with verticalScroll keeps a long
                            // step list inside the panel instead of covering the map.
                            Column(
                                modifier = Modifier
                                    .heightIn(max = 240.dp)
                                    .verticalScroll(rememberScrollState()),
                            ) {
                                // Steps are numbered from 1 in list order.
                                route.steps.forEachIndexed { i, step ->
                                    Row(
                                        modifier = Modifier
                                            .fillMaxWidth()
                                            .padding(vertical = 3.dp),
                                        horizontalArrangement = Arrangement.Start,
                                        verticalAlignment = Alignment.Top,
                                    ) {
                                        Text(
                                            "${i + 1}. ${step.instruction}",
                                            modifier = Modifier.weight(1f),
                                            style = MaterialTheme.typography.bodyMedium,
                                        )
                                        // Distances under 1 m are hidden. At 1000 m or more they
                                        // are shown in km with one decimal, so 1530 gives "1.5
                                        // km". Below that the value is truncated by toInt, so
                                        // 250.7 gives "250 m".
                                        if (step.distanceM >= 1) {
                                            Text(
                                                if (step.distanceM >= 1000) "%.1f km".format(step.distanceM / 1000)
                                                else "%d m".format(step.distanceM.toInt()),
                                                style = MaterialTheme.typography.labelSmall,
                                            )
                                        }
                                    }
                                }
                            }
                            Spacer(Modifier.height(4.dp))
                            Text(
                                "Appuyez pour réduire",
                                style = MaterialTheme.typography.labelSmall,
                            )
                        }
                    }
                }
            }

            // Fiches des offres puis des étapes ; la page visible fixe la cible de la carte.
            if (pagerCount > 0) {
                Box(
                    modifier = Modifier
                        .align(Alignment.BottomCenter)
                        .fillMaxWidth()
                        .padding(bottom = 16.dp),
                ) {
                    // pageCount is a lambda, so the pager reads the current pagerCount when offers
                    // or stops change.
                    val state = rememberPagerState(pageCount = { pagerCount })
                    // Page visible → cible de la carte.
                    LaunchedEffect(state.currentPage, pagerLatLng) {
                        // getOrNull guards against a current page past the end of the list after
                        // items disappear; such a page yields a null target and clears the route.
                        focusTarget.value = pagerLatLng.getOrNull(state.currentPage)
                    }
                    // Tap sur un marqueur → défilement vers la page correspondante.
                    LaunchedEffect(pagerTarget.value, pagerCount) {
                        // A tap made before enough pages exist is retried when pagerCount grows,
                        // because pagerCount is also a key.
                        val page = pagerTarget.value
                        if (page in 0 until pagerCount) {
                            state.animateScrollToPage(page)
                            // Resetting to -1 after scrolling is needed so that tapping the same
                            // marker again changes the state and re-runs this effect; setting an
                            // equal value would not.
                            pagerTarget.value = -1
                        }
                    }
                    // Page indices below offers.size are offers and the rest are stops shifted by
                    // offers.size, matching the order of pagerLatLng and cardIndex.
                    HorizontalPager(
                        state = state,
                        modifier = Modifier.fillMaxWidth(),
                        contentPadding = PaddingValues(horizontal = 20.dp),
                        pageSpacing = 12.dp,
                    ) { index ->
                        if (index < offers.size) OfferCard(offers[index], vm, mlat, mlng)
                        else StopCard(stops[index - offers.size], vm, mlat, mlng)
                    }
                }
            } else {
                // With no page left there is no target, so the route to the last one goes.
                LaunchedEffect(Unit) { focusTarget.value = null }
                // This fallback card replaces the pager whenever there are neither offers nor
                // stops.
                Surface(
                    modifier = Modifier
                        .align(Alignment.BottomCenter)
                        .fillMaxWidth()
                        .padding(16.dp),
                    shape = RoundedCornerShape(16.dp),
                    color = MaterialTheme.colorScheme.surface,
                    tonalElevation = 2.dp,
                ) {
                    // The message depends only on the online flag, not on whether location
                    // permission was granted.
                    Text(
                        if (online) "Aucune course pour le moment. Restez en ligne — vous serez sollicité automatiquement." else "Hors ligne — activez la localisation.",
                        modifier = Modifier.padding(16.dp),
                        style = MaterialTheme.typography.bodyMedium,
                    )
                }
            }
        }
    }
}

@Composable
private fun ItemRow(it: LineItem) {
    // Renders one line item, with an optional thumbnail, for both offer and stop cards.
    Row(
        modifier = Modifier.fillMaxWidth().padding(vertical = 3.dp),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically
    ) {
        // The thumbnail and its spacer are both inside let, so an item without an image URL gets
        // no leading gap.
        Config.imageUrl(it.image)?.let { url ->
            AsyncImage(
                model = url,
                contentDescription = it.name,
                modifier = Modifier.size(44.dp).clip(RoundedCornerShape(8.dp)),
                contentScale = ContentScale.Crop
            )
            Spacer(Modifier.width(10.dp))
        }
        // Name and quantity are shown as given, for example "Riz × 2".
        Text("${it.name} × ${it.qty}", style = MaterialTheme.typography.bodyMedium)
    }
}

@Composable
private fun OfferCard(o: Offer, vm: CourierViewModel, myLat: Double?, myLng: Double?) {
    // Offer cards show the order, its zone and items, and the accept and reject actions.
    val haptics = LocalHapticFeedback.current
    ElevatedCard(modifier = Modifier.fillMaxWidth()) {
        Column(modifier = Modifier.padding(14.dp)) {
                    Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween, verticalAlignment = Alignment.Top) {
                        Text(o.orderRef, style = MaterialTheme.typography.titleSmall)
                        // The distance needs all four coordinates; if either the offer or the
                        // courier lacks a position, nothing is shown.
                        val d = if (o.lat != null && o.lng != null && myLat != null && myLng != null)
                            distanceKm(myLat, myLng, o.lat, o.lng) else null
                        if (d != null) Text("%.1f km".format(d), color = MaterialTheme.colorScheme.secondary, style = MaterialTheme.typography.labelLarge)
                    }
                    Text("${o.zone} ${o.quartier}", color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodySmall)
                    Spacer(Modifier.height(6.dp))
                    o.items.forEach { ItemRow(it) }
                    // An offer without coordinates also has no map marker and gives a null focus
                    // target, so no route is drawn while its page is visible.
                    if (o.lat == null || o.lng == null) {
                        Text(
                            "Position non précisée par le client",
                            color = MaterialTheme.colorScheme.onSurfaceVariant,
                            style = MaterialTheme.typography.labelSmall
                        )
                    }
                    Spacer(Modifier.height(12.dp))
                    Row(
                        modifier = Modifier.fillMaxWidth(),
                        horizontalArrangement = Arrangement.spacedBy(8.dp),
                        verticalAlignment = Alignment.Top
                    ) {
                        // Accepting sends both the order reference and the fulfillment id, so a
                        // single order may appear with several fulfillments.
                        MassycaButton("Accepter", onClick = {
                            haptics.performHapticFeedback(HapticFeedbackType.LongPress)
                            vm.accept(o.orderRef, o.fulfillmentId)
                        }, modifier = Modifier.weight(1f))
                        // Rejecting uses a lighter haptic and the outline style to set it apart
                        // from accepting.
                        MassycaButton("Refuser", onClick = {
                            haptics.performHapticFeedback(HapticFeedbackType.TextHandleMove)
                            vm.reject(o.orderRef, o.fulfillmentId)
                        }, style = MassycaButtonStyle.OUTLINE)
                    }
                }
            }
}

@Composable
private fun StopCard(s: Stop, vm: CourierViewModel, myLat: Double?, myLng: Double?) {
    val haptics = LocalHapticFeedback.current
    // The typed code belongs to this stop (not to the page showing it) and is not kept in the view
    // model.
    var code by remember(s.orderRef, s.fulfillmentId) { mutableStateOf("") }
    ElevatedCard(modifier = Modifier.fillMaxWidth()) {
        Column(modifier = Modifier.padding(14.dp)) {
                    Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween, verticalAlignment = Alignment.Top) {
                        Text(s.orderRef, style = MaterialTheme.typography.titleSmall)
                        // Only "ACCEPTED" gives the pickup label; every other status string is
                        // labelled as out for delivery.
                        Text(if (s.status == "ACCEPTED") "À récupérer" else "En livraison",
                            color = MaterialTheme.colorScheme.secondary, style = MaterialTheme.typography.labelMedium)
                    }
                    Text("${s.zone} ${s.quartier} ${s.line1}", style = MaterialTheme.typography.bodySmall)
                    // As in OfferCard, the distance is shown only when the stop and the courier
                    // both have coordinates.
                    val d = if (s.lat != null && s.lng != null && myLat != null && myLng != null)
                        distanceKm(myLat, myLng, s.lat, s.lng) else null
                    if (d != null) Text("À %.1f km de vous".format(d), color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.labelMedium)
                    Spacer(Modifier.height(6.dp))
                    s.items.forEach { ItemRow(it) }

                    // The pickup code is shown only for ACCEPTED stops, and a null code shows a
                    // dash.
                    if (s.status == "ACCEPTED") {
                        Spacer(Modifier.height(8.dp))
                        Text("Code de retrait (à communiquer à l'admin)", style = MaterialTheme.typography.labelSmall)
                        Text(
                            s.pickupCode ?: "—",
                            color = MaterialTheme.colorScheme.secondary,
                            style = MaterialTheme.typography.headlineSmall
                        )
                    }
                    // Code entry appears only for OUT_FOR_DELIVERY; a status that matches neither
                    // check shows neither the pickup code nor the input.
                    if (s.status == "OUT_FOR_DELIVERY") {
                        Spacer(Modifier.height(8.dp))
                        // The field is single line and keeps whatever is typed.
                        OutlinedTextField(
                            value = code, onValueChange = { code = it },
                            label = { Text("Code client") }, modifier = Modifier.fillMaxWidth(),
                            singleLine = true,
                            shape = RoundedCornerShape(12.dp)
                        )
                        Spacer(Modifier.height(8.dp))
                        // The code is passed to vm.confirm exactly as typed, even when it is
                        // empty.
                        MassycaButton("Confirmer la livraison", onClick = {
                            haptics.performHapticFeedback(HapticFeedbackType.LongPress)
                            vm.confirm(s.orderRef, s.fulfillmentId, code)
                        }, modifier = Modifier.fillMaxWidth())
                    }
                }
            }
}
