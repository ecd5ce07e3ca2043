/*
 * Shows live tracking for one order: status, receipt code, courier, a delivery map, items and
 * total. TrackingScreen opens tracking for the ref in the view model when it enters composition
 * and closes it when it leaves, then renders whatever the view model's tracking flow holds.
 * TrackingContent lays the order out in a scrolling column and picks a two-point map or a
 * destination-only map depending on which coordinates are present. CourierCard draws the assigned
 * courier when the order has one.
 */
package com.example.massyca.ui.client

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.outlined.ArrowBack
import androidx.compose.material.icons.outlined.Person
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import coil.compose.AsyncImage
import com.example.massyca.ClientViewModel
import com.example.massyca.Config
import com.example.massyca.data.TrackingCourier
import com.example.massyca.data.TrackingOrder
import com.example.massyca.ui.ClientMap
import com.example.massyca.ui.LocatorMap
import com.example.massyca.ui.MapPoint
import com.example.massyca.ui.components.StatusPill
import com.example.massyca.ui.components.SkeletonList
import com.example.massyca.ui.components.fmtMoney
import com.example.massyca.ui.components.statusLabelFr

/* ── Suivi de commande ── */
@Composable
fun TrackingScreen(vm: ClientViewModel, ref: String, onBack: () -> Unit) {
    // Opened on entry, closed on leaving; while open, realtime changes refetch it in the view model.
    DisposableEffect(ref) {
        // When ref changes, Compose runs onDispose for the old key first, so closeTracking() comes
        // before openTracking() for the new ref.
        vm.openTracking(ref)
        onDispose { vm.closeTracking() }
    }
    val tracking by vm.tracking.collectAsState()
    Column(Modifier.fillMaxSize()) {
        TopAppBar(
            title = { Text("Suivi de commande") },
            navigationIcon = { IconButton(onClick = onBack) { Icon(Icons.AutoMirrored.Outlined.ArrowBack, "Retour") } }
        )
        // Copying the value into a local lets the null check smart-cast it for TrackingContent;
        // while it is null, skeletons show under the app bar.
        val t = tracking
        if (t == null) SkeletonList()
        else TrackingContent(t)
    }
}

@Composable
private fun TrackingContent(t: TrackingOrder) {
    // verticalScroll is applied before padding, so the 16dp padding scrolls with the content
    // instead of framing a fixed viewport.
    Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(16.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
        Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween, verticalAlignment = Alignment.CenterVertically) {
            Text(t.ref, color = MaterialTheme.colorScheme.onSurface, style = MaterialTheme.typography.titleLarge, fontWeight = FontWeight.Bold)
            StatusPill(t.status)
        }
        // A blank delivery status, whether empty or whitespace, hides this line; otherwise the
        // status is passed through statusLabelFr.
        if (t.deliveryStatus.isNotBlank()) {
            Text("Livraison : ${statusLabelFr(t.deliveryStatus)}", color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodyMedium)
        }

        // Code de réception à donner au livreur à la remise du colis
        t.code?.let { code ->
            Surface(Modifier.fillMaxWidth(), shape = MaterialTheme.shapes.large, color = MaterialTheme.colorScheme.secondaryContainer) {
                Column(Modifier.padding(16.dp), horizontalAlignment = Alignment.CenterHorizontally) {
                    Text("Code de réception", color = MaterialTheme.colorScheme.onSecondaryContainer, style = MaterialTheme.typography.labelLarge)
                    // The code is printed exactly as given, in large bold text, and the card
                    // appears only when t.code is non-null.
                    Text(code, color = MaterialTheme.colorScheme.secondary, fontWeight = FontWeight.Bold, style = MaterialTheme.typography.headlineMedium)
                    Text("Donnez ce code au livreur à la réception de votre colis.",
                        color = MaterialTheme.colorScheme.onSecondaryContainer, style = MaterialTheme.typography.bodySmall, textAlign = TextAlign.Center)
                }
            }
        }

        // The courier card appears only when the order has a courier.
        t.courier?.let { CourierCard(it) }

        // Carte du lieu de livraison : avec le livreur dès que sa position est connue.
        val dLat = t.destLat
        val dLng = t.destLng
        // No map is drawn unless both destination coordinates are present. Copying them into
        // locals lets these checks smart-cast them to non-null.
        if (dLat != null && dLng != null) {
            val c = t.courier
            // The two-point map needs both courier coordinates. With no courier, or a courier
            // whose lat or lng is missing, the destination-only ClientMap is used instead.
            if (c?.lat != null && c.lng != null) {
                // The destination point is flagged mine = true, the courier point is labelled with
                // the courier's name, and this map gets a fixed 220dp height.
                LocatorMap(
                    points = listOf(
                        MapPoint(dLat, dLng, "Lieu de livraison", mine = true),
                        MapPoint(c.lat, c.lng, c.name),
                    ),
                    modifier = Modifier.fillMaxWidth().height(220.dp).clip(MaterialTheme.shapes.large)
                )
            } else {
                // Only the clip is passed here, with no width or height.
                ClientMap(dLat, dLng, Modifier.clip(MaterialTheme.shapes.large))
            }
        }

        Surface(Modifier.fillMaxWidth(), shape = MaterialTheme.shapes.large, color = MaterialTheme.colorScheme.surface,
            border = BorderStroke(1.dp, MaterialTheme.colorScheme.outline)) {
            Column(Modifier.padding(14.dp)) {
                Text("Articles", style = MaterialTheme.typography.titleSmall, fontWeight = FontWeight.Bold)
                Spacer(Modifier.height(6.dp))
                // One row per item, in list order.
                t.items.forEach {
                    Row(Modifier.fillMaxWidth().padding(vertical = 3.dp), verticalAlignment = Alignment.CenterVertically) {
                        // The thumbnail and its spacer appear only when imageUrl yields a URL;
                        // otherwise the text starts at the row edge. A line reads like "Rice × 2".
                        Config.imageUrl(it.image)?.let { url ->
                            AsyncImage(model = url, contentDescription = it.name,
                                modifier = Modifier.size(44.dp).clip(RoundedCornerShape(8.dp)), contentScale = ContentScale.Crop)
                            Spacer(Modifier.width(10.dp))
                        }
                        Text("${it.name} × ${it.qty}", style = MaterialTheme.typography.bodyMedium)
                    }
                }
                Spacer(Modifier.height(8.dp))
                Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween) {
                    Text("Total", style = MaterialTheme.typography.titleMedium, fontWeight = FontWeight.Bold)
                    // This is the order's total as fetched, formatted by fmtMoney, not a sum of
                    // the item rows above.
                    Text(fmtMoney(t.total), color = MaterialTheme.colorScheme.primary, fontWeight = FontWeight.Bold, style = MaterialTheme.typography.titleMedium)
                }
            }
        }
    }
}

/**
 * Courier row: a round avatar, the name with an optional phone number, and the online status at
 * the end.
 */
@Composable
private fun CourierCard(c: TrackingCourier) {
    Surface(Modifier.fillMaxWidth(), shape = MaterialTheme.shapes.large, color = MaterialTheme.colorScheme.surface,
        border = BorderStroke(1.dp, MaterialTheme.colorScheme.outline)) {
        Row(Modifier.padding(14.dp), verticalAlignment = Alignment.CenterVertically) {
            // The circle clip comes before the background, so both the surfaceVariant fill and the
            // photo come out round.
            Box(Modifier.size(48.dp).clip(CircleShape).background(MaterialTheme.colorScheme.surfaceVariant), contentAlignment = Alignment.Center) {
                val img = Config.imageUrl(c.photo)
                // When imageUrl gives no URL for the photo, the Person icon is shown instead.
                if (img != null) AsyncImage(model = img, contentDescription = c.name, modifier = Modifier.fillMaxSize(), contentScale = ContentScale.Crop)
                else Icon(Icons.Outlined.Person, null, tint = MaterialTheme.colorScheme.outline)
            }
            Spacer(Modifier.width(12.dp))
            Column(Modifier.weight(1f)) {
                Text(c.name, style = MaterialTheme.typography.titleSmall, fontWeight = FontWeight.Bold)
                c.phone?.let { Text(it, color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodyMedium) }
            }
            // The online flag sets both the label and its colour: secondary for "En ligne",
            // onSurfaceVariant for "Hors ligne".
            Text(if (c.online) "En ligne" else "Hors ligne",
                color = if (c.online) MaterialTheme.colorScheme.secondary else MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.labelMedium)
        }
    }
}
