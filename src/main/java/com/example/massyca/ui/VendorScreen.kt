/*
 * Draws the vendor's home screen from four VendorViewModel flows: orders, balance, error and logo.
 * collectAsState recomposes the screen whenever one of them emits, so the only state the screen
 * owns is the pull-to-refresh flag. The view model is started when the screen enters composition,
 * and a pull gesture calls refresh while the indicator shows. The list always begins with the
 * balance card and the orders header, then shows either an empty-state placeholder or one
 * OrderCard per order, each given its list index through staggeredEntrance.
 */
package com.example.massyca.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.outlined.ReceiptLong
import androidx.compose.material3.ElevatedCard
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.pulltorefresh.PullToRefreshBox
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import coil.compose.AsyncImage
import com.example.massyca.VendorViewModel
import com.example.massyca.data.VendorOrder
import com.example.massyca.ui.components.StatusPill
import com.example.massyca.ui.components.EmptyState
import com.example.massyca.ui.components.SectionHeader
import com.example.massyca.ui.components.fmtMoney
import com.example.massyca.ui.components.staggeredEntrance
import kotlinx.coroutines.launch

// Écran du vendeur : solde du portefeuille et commandes de la boutique.

@Composable
fun VendorScreen(vm: VendorViewModel, onLogout: () -> Unit) {
    val orders by vm.orders.collectAsState()
    val balance by vm.balance.collectAsState()
    val error by vm.error.collectAsState()
    val logo by vm.logo.collectAsState()
    // onRefresh is a plain callback, so the refresh runs in a coroutine from this scope, which is
    // cancelled when the screen leaves composition.
    val scope = rememberCoroutineScope()
    // Stays true from the moment a pull launches the refresh until vm.refresh() returns, and that
    // keeps the indicator showing.
    var refreshing by remember { mutableStateOf(false) }

    // Keyed on Unit, so vm.start() runs once each time the screen enters composition rather than
    // on every recomposition.
    LaunchedEffect(Unit) { vm.start() }

    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text("Ma boutique") },
                navigationIcon = {
                    // logo is already a full URL (the view model runs it through Config.imageUrl).
                    logo?.let {
                        // With no logo the navigation slot stays empty; the 8 dp start padding
                        // keeps the 32 dp circular crop away from the bar edge.
                        Box(modifier = Modifier.padding(start = 8.dp)) {
                            AsyncImage(
                                model = it,
                                contentDescription = null,
                                modifier = Modifier.size(32.dp).clip(CircleShape),
                                contentScale = ContentScale.Crop
                            )
                        }
                    }
                },
                actions = { TextButton(onClick = onLogout) { Text("Déconnexion") } }
            )
        }
    ) { pad ->
        PullToRefreshBox(
            isRefreshing = refreshing,
            onRefresh = { scope.launch { refreshing = true; vm.refresh(); refreshing = false } },
            modifier = Modifier.padding(pad).fillMaxSize()
        ) {
            LazyColumn(
                Modifier.fillMaxSize(),
                contentPadding = PaddingValues(16.dp),
                verticalArrangement = Arrangement.spacedBy(12.dp)
            ) {
                // The balance card is always the first item, whatever the state of the orders
                // list.
                item {
                    Surface(Modifier.fillMaxWidth(), shape = MaterialTheme.shapes.large, color = MaterialTheme.colorScheme.secondary) {
                        Column(Modifier.padding(20.dp)) {
                            Text("Solde du portefeuille", color = Color.White.copy(alpha = 0.9f), style = MaterialTheme.typography.titleSmall)
                            // The balance passes through fmtMoney, the same formatter used for
                            // each order total below.
                            Text(fmtMoney(balance), color = Color.White, fontWeight = FontWeight.Bold, style = MaterialTheme.typography.headlineMedium)
                        }
                    }
                }
                // The error becomes its own item, between the balance and the orders header, only
                // while it is non-null; the list stays usable under it.
                error?.let { item { Text(it, color = MaterialTheme.colorScheme.error, style = MaterialTheme.typography.bodySmall) } }
                item { SectionHeader("Commandes", subtitle = "Articles de votre boutique à préparer") }
                // An empty list replaces all the cards with a single placeholder item, so the
                // header is never followed by nothing.
                if (orders.isEmpty()) {
                    item {
                        EmptyState("Aucune commande pour le moment", Modifier.fillMaxWidth(),
                            subtitle = "Les nouvelles commandes apparaîtront ici.", icon = Icons.AutoMirrored.Outlined.ReceiptLong)
                    }
                } else {
                    // The index is passed to staggeredEntrance, so each card's modifier depends on
                    // its position in the list.
                    itemsIndexed(orders) { i, o -> OrderCard(o, Modifier.staggeredEntrance(i)) }
                }
            }
        }
    }
}

@Composable
private fun OrderCard(o: VendorOrder, modifier: Modifier = Modifier) {
    // The caller's modifier is chained before fillMaxWidth, so the staggeredEntrance modifier
    // wraps the whole card.
    ElevatedCard(modifier.fillMaxWidth()) {
        Column(Modifier.padding(14.dp)) {
            Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween, verticalAlignment = Alignment.CenterVertically) {
                Text(o.orderRef, style = MaterialTheme.typography.titleSmall)
                StatusPill(o.status)
            }
            // The zone line appears only when the order carries one.
            o.zone?.let { Text(it, color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodySmall) }
            Spacer(Modifier.height(6.dp))
            // One line per item in the form "name × qty", for example "Savon × 3", in the order
            // the list holds.
            o.items.forEach { Text("${it.name} × ${it.qty}", style = MaterialTheme.typography.bodyMedium) }
            Spacer(Modifier.height(6.dp))
            Text(fmtMoney(o.total), color = MaterialTheme.colorScheme.primary, fontWeight = FontWeight.Bold, style = MaterialTheme.typography.titleSmall)
        }
    }
}
