/*
 * Builds the admin dashboard from three flows on AdminDashboardViewModel: the selected number of
 * days, a UiState holding AdminStats, and the audit entries. The period chips and the audit panel
 * sit outside the stats switch, so they render whether the stats are loading, have failed or have
 * loaded. Only the sections in between depend on a successful load. A chip tap goes through
 * setDays, first display and retry go through start, and a pull calls refreshDashboard with the
 * refreshing state. Each section is a private composable, most of them framed by Panel, and list
 * sections pair an empty-list message with one row per entry.
 */
package com.example.massyca.ui.admin

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Image
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.pulltorefresh.PullToRefreshBox
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import coil.compose.AsyncImage
import com.example.massyca.Config
import com.example.massyca.data.AdminStats
import com.example.massyca.data.AuditEntry
import com.example.massyca.data.PeriodKpi
import com.example.massyca.data.Slice
import com.example.massyca.data.UiState
import com.example.massyca.data.auditLabelFr
import com.example.massyca.ui.components.StatusPill
import com.example.massyca.ui.components.ErrorState
import com.example.massyca.ui.components.SectionHeader
import com.example.massyca.ui.components.SkeletonList
import com.example.massyca.ui.components.fmtMoney
import kotlinx.coroutines.launch

/** Tableau de bord admin : KPI de la période, ventes par jour, répartitions, classements, alertes, journal. */
@Composable
fun AdminDashboardScreen(dashVm: AdminDashboardViewModel, onOpenOrder: (String) -> Unit, onOpenAwaiting: () -> Unit) {
    val days by dashVm.days.collectAsState()
    val stats by dashVm.stats.collectAsState()
    val audit by dashVm.auditEntries.collectAsState()
    val scope = rememberCoroutineScope()
    // Held as the MutableState object rather than a delegated var, so the holder itself can be
    // handed to refreshDashboard; isRefreshing reads its value.
    val refreshing = remember { mutableStateOf(false) }

    // Runs start() once each time the screen enters composition; the Retry action of the error
    // state calls start() again.
    LaunchedEffect(Unit) { dashVm.start() }

    PullToRefreshBox(
        isRefreshing = refreshing.value,
        onRefresh = { scope.launch { refreshDashboard(dashVm, refreshing) } },
        modifier = Modifier.fillMaxSize()
    ) {
        LazyColumn(Modifier.fillMaxSize(), contentPadding = PaddingValues(16.dp), verticalArrangement = Arrangement.spacedBy(16.dp)) {
            item {
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    // The period choices are fixed at 7, 30 and 90 days. A chip is selected only
                    // when days equals its number exactly, so any other value leaves no chip
                    // selected.
                    listOf(7, 30, 90).forEach { d ->
                        FilterChip(selected = days == d, onClick = { dashVm.setDays(d) }, label = { Text("$d jours") })
                    }
                }
            }
            // Loading draws a skeleton, Error draws a retry panel, and Success draws the stats
            // sections. Any other UiState draws nothing here, while the chips above and the audit
            // panel below still render.
            when (val s = stats) {
                is UiState.Loading -> item { SkeletonList() }
                is UiState.Error -> item { ErrorState(s.message, onRetry = { dashVm.start() }, modifier = Modifier.fillMaxWidth()) }
                is UiState.Success -> {
                    // Every section below reads this one loaded AdminStats snapshot.
                    val st = s.data
                    item { Kpis(st) }
                    item { Series(st) }
                    item { Alerts(st, onOpenAwaiting) }
                    item { Breakdown("Statuts des commandes", st.statusBreakdown) }
                    item { Breakdown("Moyens de paiement", st.paymentBreakdown) }
                    item {
                        Panel("Top produits") {
                            // The message and the forEach are not exclusive branches, but an empty
                            // list makes the loop draw nothing, so only one of them ever shows.
                            // The same pattern repeats in the panels below.
                            if (st.topProducts.isEmpty()) MutedText("Aucune vente sur la période.")
                            // The quantity becomes the subtitle, and revenue is converted with
                            // toInt() because fmtMoney is called with an Int here.
                            st.topProducts.forEach { RankRow(it.image, it.name, "${it.qty} vendus", fmtMoney(it.revenue.toInt())) }
                        }
                    }
                    item {
                        Panel("Top boutiques") {
                            if (st.topVendors.isEmpty()) MutedText("Aucune vente sur la période.")
                            st.topVendors.forEach { RankRow(it.logo, it.name, "${it.orders} commandes", fmtMoney(it.revenue.toInt())) }
                        }
                    }
                    item {
                        Panel("Stock faible") {
                            if (st.lowStockItems.isEmpty()) MutedText("Aucun article en rupture proche.")
                            // Passing null as sub gives this row no second line; the remaining
                            // quantity takes the value column where the other panels show an
                            // amount.
                            st.lowStockItems.forEach { RankRow(it.image, it.name, null, "${it.available} restant(s)") }
                        }
                    }
                    item {
                        Panel("Commandes récentes") {
                            if (st.recentOrders.isEmpty()) MutedText("Aucune commande récente.")
                            // clickable comes before padding, so the 6 dp vertical padding is part
                            // of the tap area; a tap passes the order's ref to onOpenOrder.
                            st.recentOrders.forEach { o ->
                                Row(
                                    Modifier.fillMaxWidth().clickable { onOpenOrder(o.ref) }.padding(vertical = 6.dp),
                                    horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.CenterVertically
                                ) {
                                    // weight(1f) lets the ref and date column take the free width,
                                    // which pushes the status pill and the amount to the right
                                    // edge.
                                    Column(Modifier.weight(1f)) {
                                        Text(o.ref, style = MaterialTheme.typography.bodyMedium)
                                        Text(shortDate(o.createdAt), color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.labelSmall)
                                    }
                                    StatusPill(o.status)
                                    Text(fmtMoney(o.total), color = MaterialTheme.colorScheme.primary, style = MaterialTheme.typography.labelLarge)
                                }
                            }
                        }
                    }
                }
                else -> {}
            }
            // Placed outside the stats switch, so the journal renders even while the stats load or
            // after they fail; Audit handles a null list itself.
            item { Audit(audit) }
        }
    }
}

/**
 * Shared frame for the dashboard sections: an outlined surface, a SectionHeader title, an 8 dp
 * gap, and then the caller's content in the same Column, so several emitted rows stack vertically.
 */
@Composable
private fun Panel(title: String, content: @Composable () -> Unit) {
    Surface(Modifier.fillMaxWidth(), shape = MaterialTheme.shapes.large, color = MaterialTheme.colorScheme.surface,
        border = BorderStroke(1.dp, MaterialTheme.colorScheme.outline)) {
        Column(Modifier.padding(14.dp)) {
            SectionHeader(title)
            Spacer(Modifier.height(8.dp))
            content()
        }
    }
}

@Composable
private fun MutedText(text: String) {
    // Small text in the muted variant color, used for empty-list notes, subtitles and dates.
    Text(text, color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodySmall)
}

/**
 * Lays out four KPIs as a 2×2 grid. Each card has weight(1f), so two cards split a row evenly
 * after the 10 dp gap. Money values go through fmtMoney after toInt(), and counts through
 * toString().
 */
@Composable
private fun Kpis(st: AdminStats) {
    val k = st.kpis
    Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
        // The day count comes from the loaded stats, not from the chip selection, so it names the
        // period the figures were computed for.
        SectionHeader("Sur ${st.period.days} jours", subtitle = "Comparé à la période précédente")
        Row(horizontalArrangement = Arrangement.spacedBy(10.dp)) {
            KpiCard("Chiffre d'affaires", fmtMoney(k.revenue.current.toInt()), k.revenue, Modifier.weight(1f))
            KpiCard("Commandes", k.orders.current.toString(), k.orders, Modifier.weight(1f))
        }
        Row(horizontalArrangement = Arrangement.spacedBy(10.dp)) {
            KpiCard("Panier moyen", fmtMoney(k.aov.current.toInt()), k.aov, Modifier.weight(1f))
            KpiCard("Nouveaux clients", k.newCustomers.current.toString(), k.newCustomers, Modifier.weight(1f))
        }
    }
}

@Composable
private fun KpiCard(label: String, value: String, kpi: PeriodKpi, modifier: Modifier) {
    // Shows a label, the formatted current value, and a signed percent change against the previous
    // period.
    Surface(modifier, shape = MaterialTheme.shapes.medium, color = MaterialTheme.colorScheme.surfaceVariant) {
        Column(Modifier.padding(12.dp)) {
            Text(label, color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.labelMedium)
            Text(value, fontWeight = FontWeight.Bold, style = MaterialTheme.typography.titleMedium)
            // No previous value: there is nothing to compare against.
            if (kpi.previous == 0L) {
                MutedText("—")
            } else {
                // Multiplying by 100.0 makes the arithmetic Double, so small ratios are not
                // truncated. For example, current 150 and previous 100 give 50.0, and current 80
                // gives -20.0.
                val pct = (kpi.current - kpi.previous) * 100.0 / kpi.previous
                // The + flag forces a sign and %% prints a literal percent, so 50.0 reads "+50 %".
                // A zero change counts as growth and gets the secondary color.
                Text("%+.0f %%".format(pct),
                    color = if (pct >= 0) MaterialTheme.colorScheme.secondary else MaterialTheme.colorScheme.error,
                    style = MaterialTheme.typography.labelMedium)
            }
        }
    }
}

@Composable
private fun Series(st: AdminStats) {
    Panel("Ventes par jour") {
        // This is the scale for the bars: the highest daily revenue, or 1 when the series is empty
        // or its maximum is not positive, which keeps the division below away from zero. Revenues
        // 0, 50 and 200 give a max of 200, so the bars fill 0, 0.25 and 1.0 of the 120 dp row.
        val max = st.series.maxOfOrNull { it.revenue }?.takeIf { it > 0 } ?: 1L
        // One bar per day, its height proportional to the day's revenue.
        Row(Modifier.fillMaxWidth().height(120.dp), horizontalArrangement = Arrangement.spacedBy(2.dp), verticalAlignment = Alignment.Bottom) {
            // Each bar has weight(1f), so the bars share the width evenly and grow narrower as the
            // period lengthens; Alignment.Bottom makes them rise from a common baseline.
            st.series.forEach { p ->
                Box(
                    Modifier.weight(1f).fillMaxHeight(p.revenue.toFloat() / max)
                        .clip(RoundedCornerShape(topStart = 3.dp, topEnd = 3.dp))
                        .background(MaterialTheme.colorScheme.primary)
                )
            }
        }
        // Only the first and last day labels are drawn, at the two ends of the chart; the check
        // keeps first() and last() from throwing on an empty series.
        if (st.series.isNotEmpty()) {
            Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween) {
                MutedText(st.series.first().day)
                MutedText(st.series.last().day)
            }
        }
    }
}

@Composable
private fun Breakdown(title: String, slices: List<Slice>) {
    // One row per slice, in the order given, with the label on the left and its count in bold on
    // the right.
    Panel(title) {
        if (slices.isEmpty()) MutedText("Aucune donnée.")
        slices.forEach {
            Row(Modifier.fillMaxWidth().padding(vertical = 3.dp), horizontalArrangement = Arrangement.SpaceBetween) {
                Text(it.label, style = MaterialTheme.typography.bodyMedium)
                Text(it.count.toString(), fontWeight = FontWeight.Bold, style = MaterialTheme.typography.bodyMedium)
            }
        }
    }
}

@Composable
private fun Alerts(st: AdminStats, onOpenAwaiting: () -> Unit) {
    val a = st.alerts
    // Only the awaiting-validation row receives a click handler, and it calls onOpenAwaiting; the
    // other three rows are display-only.
    Panel("Alertes") {
        AlertRow("Paiements à valider", a.awaitingValidation, onOpenAwaiting)
        AlertRow("Stock faible", a.lowStock)
        AlertRow("Boutiques en attente", a.pendingVendors)
        AlertRow("Coupons bientôt expirés", a.expiringCoupons)
    }
}

@Composable
private fun AlertRow(label: String, count: Int, onClick: (() -> Unit)? = null) {
    Row(
        Modifier.fillMaxWidth().then(if (onClick != null) Modifier.clickable(onClick = onClick) else Modifier).padding(vertical = 6.dp),
        horizontalArrangement = Arrangement.SpaceBetween, verticalAlignment = Alignment.CenterVertically
    ) {
        Text(label, color = if (onClick != null) MaterialTheme.colorScheme.primary else MaterialTheme.colorScheme.onSurface,
            style = MaterialTheme.typography.bodyMedium)
        // Any count above zero is drawn in the error color, and zero in the muted color.
        Text(count.toString(), color = if (count > 0) MaterialTheme.colorScheme.error else MaterialTheme.colorScheme.onSurfaceVariant,
            fontWeight = FontWeight.Bold, style = MaterialTheme.typography.bodyMedium)
    }
}

@Composable
private fun RankRow(image: String?, name: String, sub: String?, value: String) {
    Row(Modifier.fillMaxWidth().padding(vertical = 4.dp), verticalAlignment = Alignment.CenterVertically) {
        Box(Modifier.size(40.dp).clip(RoundedCornerShape(8.dp)).background(MaterialTheme.colorScheme.surfaceVariant)) {
            // image is a raw value from the stats and is resolved here through Config.imageUrl; a
            // null result draws the outline Image icon, centered at 20 dp inside the 40 dp box.
            val img = Config.imageUrl(image)
            if (img != null) AsyncImage(model = img, contentDescription = name, modifier = Modifier.fillMaxSize(), contentScale = ContentScale.Crop)
            else Icon(Icons.Outlined.Image, null, modifier = Modifier.size(20.dp).align(Alignment.Center), tint = MaterialTheme.colorScheme.outline)
        }
        Spacer(Modifier.width(10.dp))
        Column(Modifier.weight(1f)) {
            // Long names are cut to one line so every row keeps the same height.
            Text(name, style = MaterialTheme.typography.bodyMedium, maxLines = 1)
            sub?.let { MutedText(it) }
        }
        Text(value, color = MaterialTheme.colorScheme.primary, style = MaterialTheme.typography.labelLarge)
    }
}

@Composable
private fun Audit(entries: List<AuditEntry>?) {
    Panel("Journal d'audit") {
        // Null and empty are handled differently: null draws an unavailable message in the error
        // color, and an empty list draws a muted note.
        when {
            entries == null -> Text("Journal indisponible pour le moment.", color = MaterialTheme.colorScheme.error,
                style = MaterialTheme.typography.bodySmall)
            entries.isEmpty() -> MutedText("Aucune action récente.")
            else -> entries.forEach { e ->
                Row(Modifier.fillMaxWidth().padding(vertical = 4.dp), horizontalArrangement = Arrangement.SpaceBetween, verticalAlignment = Alignment.Top) {
                    Column(Modifier.weight(1f)) {
                        // The action goes through auditLabelFr for display, a missing actor name
                        // shows as a dash, and the date sits at the top right.
                        Text(auditLabelFr(e.action), style = MaterialTheme.typography.bodyMedium)
                        MutedText(e.actorName ?: "—")
                    }
                    MutedText(shortDate(e.at))
                }
            }
        }
    }
}
