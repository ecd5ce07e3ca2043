/*
 * Shows one order to an admin and exposes per-shop actions on it, all driven by
 * AdminOrderDetailViewModel. The screen loads the order by ref, then renders from the order, busy,
 * error and loadError flows; while busy is true a progress bar shows and every MassycaButton is
 * disabled. The order body stacks a customer header, the totals, one FulfillmentCard per
 * sub-order, the status history and a whole-order refund. Each card collects the shared courier
 * flows itself, keeps its own picker and pickup-code state, and calls assignCourier,
 * confirmPickup, redispatch or refundFulfillment with its fulfillment id.
 */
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
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ElevatedCard
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.example.massyca.data.AdminFulfillment
import com.example.massyca.data.AdminLine
import com.example.massyca.data.AdminOrderDetail
import com.example.massyca.data.paymentLabelFr
import com.example.massyca.ui.components.StatusPill
import com.example.massyca.ui.components.ErrorState
import com.example.massyca.ui.components.MassycaButton
import com.example.massyca.ui.components.MassycaButtonStyle
import com.example.massyca.ui.components.SectionHeader
import com.example.massyca.ui.components.SkeletonList
import com.example.massyca.ui.components.fmtMoney
import com.example.massyca.ui.components.statusLabelFr

/** Détail d'une commande côté admin : client, montants, historique et actions par sous-commande. */
@Composable
fun AdminOrderDetailScreen(detailVm: AdminOrderDetailViewModel, ref: String, onBack: () -> Unit) {
    val order by detailVm.order.collectAsState()
    val busy by detailVm.busy.collectAsState()
    val error by detailVm.error.collectAsState()
    val loadError by detailVm.loadError.collectAsState()

    // Keyed on ref, so load runs on first display and again whenever a different ref arrives;
    // recomposition alone does not reload.
    LaunchedEffect(ref) { detailVm.load(ref) }

    Column(Modifier.fillMaxSize()) {
        Row(Modifier.fillMaxWidth().padding(horizontal = 4.dp), verticalAlignment = Alignment.CenterVertically) {
            IconButton(onClick = onBack) { Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = "Retour") }
            Text(ref, style = MaterialTheme.typography.titleMedium)
        }
        // The bar sits above every state below, including the skeleton and the error view.
        if (busy) LinearProgressIndicator(Modifier.fillMaxWidth())
        // Copied into a local val so the null checks below smart-cast to a non-null order, which
        // the delegated property does not allow.
        val o = order
        when {
            // A failed reload keeps the last loaded order on screen; the message replaces it only
            // when nothing has loaded.
            o == null && loadError != null -> ErrorState(loadError!!, onRetry = { detailVm.load(ref) }, modifier = Modifier.fillMaxSize())
            // No order and no load error means the first load is still pending, so a skeleton
            // shows.
            o == null -> SkeletonList()
            else -> LazyColumn(
                Modifier.fillMaxSize(),
                contentPadding = PaddingValues(16.dp),
                verticalArrangement = Arrangement.spacedBy(14.dp)
            ) {
                // Action errors and reload errors each get their own line above the order; both
                // can show at once.
                error?.let { item { ErrorText(it) } }
                loadError?.let { item { ErrorText(it) } }
                item { OrderHeader(o) }
                item { Totals(o) }
                item { SectionHeader("Sous-commandes", subtitle = "Une par boutique") }
                // One card per fulfillment with no item key, so each card's remembered picker and
                // code state follows its position in the list.
                items(o.fulfillments) { f -> FulfillmentCard(f, detailVm, busy) }
                item { Timeline(o) }
                item {
                    // Refunds the whole order, as opposed to the per-shop refund inside each card;
                    // it is disabled while busy.
                    MassycaButton("Rembourser la commande", onClick = { detailVm.refundOrder() },
                        modifier = Modifier.fillMaxWidth(), style = MassycaButtonStyle.OUTLINE, enabled = !busy)
                }
            }
        }
    }
}

@Composable
private fun ErrorText(msg: String) {
    Text(msg, color = MaterialTheme.colorScheme.error, style = MaterialTheme.typography.bodySmall)
}

@Composable
private fun Block(content: @Composable () -> Unit) {
    // Same outlined frame as the dashboard panels but without a title, with its content stacked in
    // one Column.
    Surface(Modifier.fillMaxWidth(), shape = MaterialTheme.shapes.large, color = MaterialTheme.colorScheme.surface,
        border = BorderStroke(1.dp, MaterialTheme.colorScheme.outline)) {
        Column(Modifier.padding(14.dp)) { content() }
    }
}

@Composable
private fun OrderHeader(o: AdminOrderDetail) {
    Block {
        Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween, verticalAlignment = Alignment.CenterVertically) {
            Text(o.customerName, style = MaterialTheme.typography.titleSmall)
            StatusPill(o.status)
        }
        // Phone, instructions and recipient phone each show only when present.
        o.customerPhone?.let { Text(it, color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodySmall) }
        Text(shortDate(o.createdAt), color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.labelSmall)
        Spacer(Modifier.height(8.dp))
        Text("Adresse", style = MaterialTheme.typography.labelLarge)
        // Null parts are dropped before joining, so zone "Centre" with no quartier and line1 "Rue
        // 4" reads "Centre, Rue 4". With all three null the empty join falls back to a dash.
        Text(listOfNotNull(o.zone, o.quartier, o.line1).joinToString(", ").ifBlank { "—" }, style = MaterialTheme.typography.bodyMedium)
        o.indications?.let { Text(it, color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodySmall) }
        o.recipientPhone?.let { Text("Destinataire : $it", color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodySmall) }
    }
}

@Composable
private fun LineRow(l: AdminLine) {
    Row(Modifier.fillMaxWidth().padding(vertical = 3.dp), horizontalArrangement = Arrangement.SpaceBetween, verticalAlignment = Alignment.Top) {
        // weight(1f) lets a long name wrap while the formatted price keeps its place on the right.
        Text("${l.name} × ${l.qty}", modifier = Modifier.weight(1f), style = MaterialTheme.typography.bodyMedium)
        Text(fmtMoney(l.price), style = MaterialTheme.typography.bodyMedium)
    }
}

@Composable
private fun SummaryRow(label: String, value: String, bold: Boolean = false) {
    // bold switches the value to the primary color and bold weight; otherwise the weight is left
    // null, so the style's default applies.
    Row(Modifier.fillMaxWidth().padding(vertical = 3.dp), horizontalArrangement = Arrangement.SpaceBetween, verticalAlignment = Alignment.Top) {
        Text(label, color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodyMedium)
        Text(value, color = if (bold) MaterialTheme.colorScheme.primary else MaterialTheme.colorScheme.onSurface,
            fontWeight = if (bold) FontWeight.Bold else null, style = MaterialTheme.typography.bodyMedium)
    }
}

@Composable
private fun Totals(o: AdminOrderDetail) {
    Block {
        Text("Articles", style = MaterialTheme.typography.labelLarge)
        o.items.forEach { LineRow(it) }
        Spacer(Modifier.height(8.dp))
        SummaryRow("Sous-total", fmtMoney(o.subtotal))
        // The discount row appears only for a positive amount and is prefixed with a minus sign
        // before the formatted value.
        if (o.discount > 0) SummaryRow("Remise", "−${fmtMoney(o.discount)}")
        SummaryRow("Livraison", fmtMoney(o.deliveryFee))
        SummaryRow("Total", fmtMoney(o.total), bold = true)
        Spacer(Modifier.height(6.dp))
        SummaryRow("Paiement", paymentLabelFr(o.paymentMethod))
        // The coupon row appears only when the order carries a code.
        o.couponCode?.let { SummaryRow("Coupon", it) }
    }
}

@Composable
private fun Timeline(o: AdminOrderDetail) {
    Block {
        Text("Historique", style = MaterialTheme.typography.labelLarge)
        // Entries are shown in the order o.timeline holds them, each with its French status label,
        // a short date and an optional note.
        o.timeline.forEach { e ->
            Column(Modifier.padding(vertical = 4.dp)) {
                Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween, verticalAlignment = Alignment.Top) {
                    Text(statusLabelFr(e.status), style = MaterialTheme.typography.bodyMedium)
                    Text(shortDate(e.at), color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.labelSmall)
                }
                e.note?.let { Text(it, color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodySmall) }
            }
        }
    }
}

@Composable
private fun FulfillmentCard(f: AdminFulfillment, vm: AdminOrderDetailViewModel, busy: Boolean) {
    // Each card subscribes to the view model's courier flows directly instead of receiving them as
    // parameters.
    val couriers by vm.couriers.collectAsState()
    val couriersLoading by vm.couriersLoading.collectAsState()
    val couriersError by vm.couriersError.collectAsState()
    // The courier list is shared by the view model; only the card that asked for it shows it.
    var picking by remember { mutableStateOf(false) }
    // The pickup code typed for this sub-order. Like picking, it is held with remember, so it
    // lasts only while the card is composed, and it is not cleared after confirmPickup is called.
    var code by remember { mutableStateOf("") }
    ElevatedCard(Modifier.fillMaxWidth()) {
        Column(Modifier.padding(14.dp)) {
            Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween, verticalAlignment = Alignment.CenterVertically) {
                Text(f.vendorName, style = MaterialTheme.typography.titleSmall)
                StatusPill(f.status)
            }
            Text("Livreur : ${f.courierName ?: "non assigné"}", color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.bodySmall)
            Spacer(Modifier.height(6.dp))
            f.items.forEach { LineRow(it) }
            Spacer(Modifier.height(10.dp))

            // picking is set before loadCouriers, so the card at once shows whatever spinner,
            // error or list the shared flows hold.
            MassycaButton("Assigner un livreur", onClick = { picking = true; vm.loadCouriers() },
                modifier = Modifier.fillMaxWidth(), style = MassycaButtonStyle.SECONDARY, enabled = !busy)
            if (picking) {
                Spacer(Modifier.height(6.dp))
                // Loading is checked first, so a fetch in progress hides any earlier error or
                // list; then come error, empty, and the list. Tapping a courier closes the picker
                // and calls assignCourier with this card's fulfillment id and the courier's id.
                when {
                    couriersLoading -> CircularProgressIndicator(Modifier.size(24.dp).align(Alignment.CenterHorizontally))
                    couriersError != null -> ErrorText(couriersError!!)
                    couriers.isEmpty() -> Text("Aucun livreur en ligne", color = MaterialTheme.colorScheme.onSurfaceVariant,
                        style = MaterialTheme.typography.bodySmall)
                    else -> couriers.forEach { c ->
                        Surface(
                            Modifier.fillMaxWidth().padding(vertical = 3.dp)
                                .clickable { picking = false; vm.assignCourier(f.id, c.id) },
                            shape = RoundedCornerShape(12.dp), color = MaterialTheme.colorScheme.surfaceVariant
                        ) {
                            Column(Modifier.padding(horizontal = 12.dp, vertical = 8.dp)) {
                                Text(c.name, style = MaterialTheme.typography.bodyMedium)
                                // Null zone or phone values are dropped while the active count
                                // always appears, so a courier with zone Nord and no phone reads
                                // "Nord · 2 en cours".
                                Text(listOfNotNull(c.zone, c.phone, "${c.activeCount} en cours").joinToString(" · "),
                                    color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.labelSmall)
                            }
                        }
                    }
                }
            }

            Spacer(Modifier.height(10.dp))
            OutlinedTextField(
                value = code, onValueChange = { code = it },
                label = { Text("Code de retrait") }, modifier = Modifier.fillMaxWidth(),
                singleLine = true, shape = RoundedCornerShape(12.dp)
            )
            // Whitespace-only input counts as blank too, and the sent code is trimmed, so " 4821 "
            // goes out as "4821".
            Spacer(Modifier.height(8.dp))
            // An empty code sends nothing.
            MassycaButton("Confirmer l'enlèvement", onClick = { if (code.isNotBlank()) vm.confirmPickup(f.id, code.trim()) },
                modifier = Modifier.fillMaxWidth(), enabled = !busy)
            Spacer(Modifier.height(8.dp))
            // Redispatch and refund act on this fulfillment's id only and split the row in two
            // equal halves; both are disabled while busy.
            Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                MassycaButton("Redispatcher", onClick = { vm.redispatch(f.id) }, modifier = Modifier.weight(1f),
                    style = MassycaButtonStyle.OUTLINE, enabled = !busy)
                MassycaButton("Rembourser", onClick = { vm.refundFulfillment(f.id) }, modifier = Modifier.weight(1f),
                    style = MassycaButtonStyle.OUTLINE, enabled = !busy)
            }
        }
    }
}
