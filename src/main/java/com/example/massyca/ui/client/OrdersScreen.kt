/*
 * Shows the signed-in customer's order history as a list of cards and lets a tap open tracking for
 * one order. OrdersScreen reads the view model's orders state flow and chooses one of four views
 * from it, but only after the loggedIn flag passes; a signed-out user gets a login prompt whatever
 * that state holds. Each OrderCard is a self-contained row built from one OrderSummary, and its
 * tap hands the order ref back through onTrack. Reloading after a failure goes through the view
 * model's loadOrders, and the screen redraws when the flow emits again.
 */
package com.example.massyca.ui.client

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBars
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Receipt
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.example.massyca.ClientViewModel
import com.example.massyca.data.OrderSummary
import com.example.massyca.data.UiState
import com.example.massyca.ui.components.StatusPill
import com.example.massyca.ui.components.EmptyState
import com.example.massyca.ui.components.ErrorState
import com.example.massyca.ui.components.MassycaButton
import com.example.massyca.ui.components.SkeletonList
import com.example.massyca.ui.components.fmtMoney
import com.example.massyca.ui.components.staggeredEntrance

/* ── Mes commandes ── */
@Composable
fun OrdersScreen(vm: ClientViewModel, loggedIn: Boolean, onLogin: () -> Unit, onTrack: (String) -> Unit) {
    // The flow is collected before the login check and whether or not the user is signed in, so
    // every emission from the view model recomposes the screen.
    val orders by vm.orders.collectAsState()
    Column(Modifier.fillMaxSize().windowInsetsPadding(WindowInsets.statusBars)) {
        Text("Mes commandes", color = MaterialTheme.colorScheme.onSurface, style = MaterialTheme.typography.headlineSmall,
            modifier = Modifier.padding(16.dp))
        // The login check comes first: with loggedIn false the orders state is never inspected, so
        // even a Success list stays hidden. Once signed in, Loading shows skeletons, Empty shows a
        // message, Error offers a retry that calls vm.loadOrders(), and Success shows the list.
        if (!loggedIn) {
            EmptyState(
                title = "Connectez-vous pour voir vos commandes",
                modifier = Modifier.fillMaxSize(),
                subtitle = "Retrouvez vos achats et suivez leur livraison.",
                icon = Icons.Outlined.Receipt
            ) { MassycaButton("Se connecter", onLogin) }
        } else when (val s = orders) {
            is UiState.Loading -> SkeletonList()
            is UiState.Empty -> EmptyState(
                title = "Aucune commande pour le moment",
                modifier = Modifier.fillMaxSize(),
                subtitle = "Vos commandes apparaîtront ici.",
                icon = Icons.Outlined.Receipt
            )
            is UiState.Error -> ErrorState(s.message, onRetry = { vm.loadOrders() }, modifier = Modifier.fillMaxSize())
            is UiState.Success -> LazyColumn(
                Modifier.fillMaxSize(),
                contentPadding = PaddingValues(16.dp),
                verticalArrangement = Arrangement.spacedBy(12.dp)
            ) {
                // Each row is keyed by its order ref, so refs must be unique within the list
                // because Compose rejects duplicate keys. The index i only feeds
                // staggeredEntrance; for example, the third card gets staggeredEntrance(2).
                itemsIndexed(s.data, key = { _, o -> o.ref }) { i, o ->
                    OrderCard(o, onClick = { onTrack(o.ref) }, modifier = Modifier.staggeredEntrance(i))
                }
            }
        }
    }
}

/**
 * One tappable card per order, with the ref and status on the first row and the date and total on
 * the second.
 */
@Composable
private fun OrderCard(o: OrderSummary, onClick: () -> Unit, modifier: Modifier = Modifier) {
    // The click handler is on the whole Surface, so tapping anywhere on the card, not just the
    // ref, triggers onClick.
    Surface(modifier.fillMaxWidth().clickable(onClick = onClick), shape = MaterialTheme.shapes.large,
        color = MaterialTheme.colorScheme.surface,
        border = BorderStroke(1.dp, MaterialTheme.colorScheme.outline)) {
        Column(Modifier.padding(14.dp)) {
            Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween, verticalAlignment = Alignment.CenterVertically) {
                Text(o.ref, color = MaterialTheme.colorScheme.onSurface, style = MaterialTheme.typography.titleSmall, fontWeight = FontWeight.Bold)
                StatusPill(o.status)
            }
            Spacer(Modifier.height(6.dp))
            // When createdAt is null, the safe-call chain ends in null and the elvis leaves the
            // date text empty, while SpaceBetween still keeps the total at the right end.
            Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween, verticalAlignment = Alignment.CenterVertically) {
                // createdAt is an ISO string: "2025-03-12T…" is shown as "12/03/2025".
                Text(o.createdAt?.take(10)?.split("-")?.reversed()?.joinToString("/") ?: "",
                    color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodySmall)
                // fmtMoney formats the summary's total as received; the card does no arithmetic on
                // amounts.
                Text(fmtMoney(o.total), color = MaterialTheme.colorScheme.primary, style = MaterialTheme.typography.titleSmall, fontWeight = FontWeight.Bold)
            }
        }
    }
}
