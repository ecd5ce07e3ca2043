package com.example.massyca.ui.admin

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.outlined.ReceiptLong
import androidx.compose.material.icons.outlined.Search
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.example.massyca.data.AdminOrderDetail
import com.example.massyca.data.UiState
import com.example.massyca.ui.components.StatusPill
import com.example.massyca.ui.components.EmptyState
import com.example.massyca.ui.components.ErrorState
import com.example.massyca.ui.components.SkeletonList
import com.example.massyca.ui.components.fmtMoney
import com.example.massyca.ui.components.staggeredEntrance
import com.example.massyca.ui.components.statusLabelFr
import com.example.massyca.ui.theme.PillShape

/** Liste des commandes : recherche (réf. ou téléphone), filtre par statut, tap → détail. */
@Composable
fun AdminOrdersScreen(ordersVm: AdminOrdersViewModel, onOpenOrder: (String) -> Unit) {
    val state by ordersVm.state.collectAsState()
    val search by ordersVm.search.collectAsState()
    val statusFilter by ordersVm.statusFilter.collectAsState()
    val filtered by ordersVm.filtered.collectAsState()

    LaunchedEffect(Unit) { ordersVm.start() }

    Column(Modifier.fillMaxSize()) {
        OutlinedTextField(
            value = search, onValueChange = { ordersVm.search.value = it },
            modifier = Modifier.fillMaxWidth().padding(start = 16.dp, top = 12.dp, end = 16.dp),
            placeholder = { Text("Réf. ou téléphone") },
            leadingIcon = { Icon(Icons.Outlined.Search, null) },
            singleLine = true, shape = PillShape
        )
        // Counts come from the whole list; a filter set from elsewhere (the dashboard alert) keeps
        // its chip even when no order has that status.
        val counts = ordersVm.counts()
        val statuses = (counts.keys + statusFilter).filter { it.isNotBlank() }.distinct()
        LazyRow(
            contentPadding = PaddingValues(horizontal = 16.dp, vertical = 8.dp),
            horizontalArrangement = Arrangement.spacedBy(8.dp)
        ) {
            item {
                FilterChip(selected = statusFilter == "", onClick = { ordersVm.statusFilter.value = "" },
                    label = { Text("Toutes (${counts.values.sum()})") })
            }
            items(statuses) { st ->
                FilterChip(selected = statusFilter == st, onClick = { ordersVm.statusFilter.value = st },
                    label = { Text("${statusLabelFr(st)} (${counts[st] ?: 0})") })
            }
        }
        when (val s = state) {
            is UiState.Loading -> SkeletonList()
            is UiState.Empty -> EmptyState("Aucune commande", Modifier.fillMaxSize(), icon = Icons.AutoMirrored.Outlined.ReceiptLong)
            is UiState.Error -> ErrorState(s.message, onRetry = { ordersVm.load() }, modifier = Modifier.fillMaxSize())
            is UiState.Success ->
                if (filtered.isEmpty()) {
                    EmptyState("Aucune commande ne correspond", Modifier.fillMaxSize(),
                        subtitle = "Modifiez la recherche ou le filtre.", icon = Icons.Outlined.Search)
                } else {
                    LazyColumn(
                        Modifier.fillMaxSize(),
                        contentPadding = PaddingValues(start = 16.dp, end = 16.dp, bottom = 16.dp),
                        verticalArrangement = Arrangement.spacedBy(10.dp)
                    ) {
                        itemsIndexed(filtered) { i, o -> OrderRow(o, { onOpenOrder(o.ref) }, Modifier.staggeredEntrance(i)) }
                    }
                }
        }
    }
}

@Composable
private fun OrderRow(o: AdminOrderDetail, onClick: () -> Unit, modifier: Modifier = Modifier) {
    Surface(modifier.fillMaxWidth().clickable(onClick = onClick), shape = MaterialTheme.shapes.large,
        color = MaterialTheme.colorScheme.surface,
        border = BorderStroke(1.dp, MaterialTheme.colorScheme.outline)) {
        Column(Modifier.padding(14.dp)) {
            Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween, verticalAlignment = Alignment.CenterVertically) {
                Text(o.ref, style = MaterialTheme.typography.titleSmall)
                StatusPill(o.status)
            }
            Spacer(Modifier.height(4.dp))
            Text(o.customerName + (o.customerPhone?.let { " · $it" } ?: ""),
                color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodySmall)
            Spacer(Modifier.height(6.dp))
            Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween, verticalAlignment = Alignment.CenterVertically) {
                Text(fmtMoney(o.total), color = MaterialTheme.colorScheme.primary, fontWeight = FontWeight.Bold, style = MaterialTheme.typography.titleSmall)
                Text(shortDate(o.createdAt), color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.labelSmall)
            }
        }
    }
}

/** "2024-05-01T10:30:00Z" → "2024-05-01 10:30" ; null → "—". */
internal fun shortDate(iso: String?): String = iso?.take(16)?.replace('T', ' ') ?: "—"
