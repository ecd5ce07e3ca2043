/*
 * Renders the shopping cart from the view model's cart flow. It shows an empty-state screen when
 * there is no cart or it has no lines. Otherwise it shows a scrolling list of line rows and a
 * coupon block, above a summary panel pinned to the bottom with subtotal, optional discount and
 * total. Every change (quantity steps, line removal, applying or removing a coupon) is passed to
 * the view model. The screen holds no cart data of its own and redraws whenever the collected flow
 * emits a new cart. Checkout and continue-shopping navigation go back to the caller through the
 * two callbacks.
 */
package com.example.massyca.ui.client

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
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
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.statusBars
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Image
import androidx.compose.material.icons.outlined.ShoppingCart
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.hapticfeedback.HapticFeedbackType
import androidx.compose.ui.platform.LocalHapticFeedback
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import coil.compose.AsyncImage
import com.example.massyca.ClientViewModel
import com.example.massyca.Config
import com.example.massyca.data.CartLine
import com.example.massyca.ui.components.fmtMoney
import com.example.massyca.ui.components.MassycaButton
import com.example.massyca.ui.components.MassycaButtonStyle
import com.example.massyca.ui.components.EmptyState
import com.example.massyca.ui.theme.PillShape

/* ── Panier ── */
@Composable
fun CartScreen(vm: ClientViewModel, onCheckout: () -> Unit, onContinue: () -> Unit) {
    // collectAsState recomposes the whole screen each time the view model publishes a new cart
    // value.
    val cart by vm.cart.collectAsState()
    // Copying the delegated property into a local val lets Kotlin smart-cast it to non-null after
    // the check below, which a delegated property does not allow.
    val c = cart
    // A null cart and a cart with no items lead to the same empty state.
    if (c == null || c.items.isEmpty()) {
        Column(Modifier.fillMaxSize().windowInsetsPadding(WindowInsets.statusBars)) {
            Header("Mon panier")
            EmptyState(
                title = "Votre panier est vide",
                modifier = Modifier.fillMaxSize(),
                subtitle = "Parcourez la boutique et ajoutez vos articles.",
                icon = Icons.Outlined.ShoppingCart
            ) { MassycaButton("Continuer mes achats", onContinue) }
        }
        // The early return means the full layout below only ever sees a non-null cart with at
        // least one item.
        return
    }
    Column(Modifier.fillMaxSize().windowInsetsPadding(WindowInsets.statusBars)) {
        // The "s" is appended only when count exceeds 1, so a count of 1 gives "1 article" and a
        // count of 3 gives "3 articles".
        Header("Mon panier · ${c.count} article${if (c.count > 1) "s" else ""}")
        // weight(1f) gives the list all the height the header and summary panel leave free, so the
        // summary stays pinned at the bottom while the list scrolls.
        LazyColumn(
            Modifier.weight(1f).fillMaxWidth(),
            contentPadding = PaddingValues(16.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp)) {
            // Keying rows by line id keeps each row's composition tied to its line when other
            // lines are removed.
            items(c.items, key = { it.id }) { line -> CartRow(line, vm) }
            // The coupon block is the last list item, so it scrolls with the lines rather than
            // staying fixed.
            item { CouponBlock(vm, c.couponCode) }
        }
        // Résumé fixe en bas
        Surface(color = MaterialTheme.colorScheme.surface, shadowElevation = 8.dp) {
            Column(Modifier.fillMaxWidth().padding(16.dp)) {
                SummaryRow("Sous-total", fmtMoney(c.totals.subtotal))
                // The discount row appears only for a positive discount, and the label gains the
                // coupon code in parentheses when one is set, e.g. "Remise (ABC)".
                if (c.totals.discount > 0) SummaryRow("Remise${c.couponCode?.let{" ($it)"} ?: ""}", "−${fmtMoney(c.totals.discount)}", accent = true)
                // This row always shows fixed text in the muted colour rather than an amount.
                SummaryRow("Livraison", "calculée à l'étape suivante", muted = true)
                Spacer(Modifier.height(6.dp))
                Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween, verticalAlignment=Alignment.Top) {
                    Text("Total", style = MaterialTheme.typography.titleMedium, fontWeight = FontWeight.Bold)
                    Text(fmtMoney(c.totals.total), color = MaterialTheme.colorScheme.primary, fontWeight = FontWeight.Bold, style = MaterialTheme.typography.titleMedium)
                }
                Spacer(Modifier.height(12.dp))
                // The button only invokes the caller's callback; nothing on this screen checks the
                // cart before it.
                MassycaButton("Passer la commande", onCheckout, Modifier.fillMaxWidth())
            }
        }
    }
}

@Composable
private fun Header(title: String) {
    // Shared by the empty and filled layouts so both titles get the same style and padding.
    Text(title, color = MaterialTheme.colorScheme.onSurface, style = MaterialTheme.typography.headlineSmall,
        modifier = Modifier.padding(16.dp))
}

@Composable
fun CartRow(line: CartLine, vm: ClientViewModel) {
    // Read once per composition and reused by all three buttons in the row.
    val haptic = LocalHapticFeedback.current
    Surface(Modifier.fillMaxWidth(), shape = MaterialTheme.shapes.large,
        color = MaterialTheme.colorScheme.surface,
        border = BorderStroke(1.dp, MaterialTheme.colorScheme.outline)) {
        Row(Modifier.padding(12.dp), verticalAlignment = Alignment.CenterVertically) {
            // vignette produit
            Box(Modifier.size(64.dp).clip(RoundedCornerShape(12.dp)).background(MaterialTheme.colorScheme.surfaceVariant), contentAlignment = Alignment.TopStart) {
                // When Config.imageUrl returns null, the thumbnail falls back to a centred
                // placeholder icon.
                val img = Config.imageUrl(line.image)
                if (img != null) AsyncImage(model = img, contentDescription = line.name, modifier = Modifier.fillMaxSize(), contentScale = ContentScale.Crop)
                else Icon(Icons.Outlined.Image, null, modifier = Modifier.size(24.dp).align(Alignment.Center), tint = MaterialTheme.colorScheme.outline)
            }
            Spacer(Modifier.width(12.dp))
            Column(Modifier.weight(1f)) {
                Text(line.name, color = MaterialTheme.colorScheme.onSurface, style = MaterialTheme.typography.titleSmall, maxLines = 2)
                Spacer(Modifier.height(2.dp))
                Text(fmtMoney(line.unit), color = MaterialTheme.colorScheme.primary, style = MaterialTheme.typography.bodyMedium)
                Spacer(Modifier.height(6.dp))
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Surface(shape = PillShape, border = BorderStroke(1.dp, MaterialTheme.colorScheme.outline)) {
                        Row(verticalAlignment = Alignment.CenterVertically) {
                            // The new quantity is computed from the displayed line.qty and passed
                            // on as is, so any limit on it is left to updateQty.
                            IconButton(onClick = { haptic.performHapticFeedback(HapticFeedbackType.TextHandleMove); vm.updateQty(line.id, line.qty - 1) }, modifier = Modifier.size(36.dp)) { Text("−") }
                            // The fixed width keeps the minus and plus buttons in place as the
                            // number changes, at least for one- and two-digit counts.
                            Text(line.qty.toString(), modifier = Modifier.width(20.dp), style = MaterialTheme.typography.titleSmall, textAlign = TextAlign.Center)
                            IconButton(onClick = { haptic.performHapticFeedback(HapticFeedbackType.TextHandleMove); vm.updateQty(line.id, line.qty + 1) }, modifier = Modifier.size(36.dp)) { Text("+") }
                        }
                    }
                    // The weighted spacer pushes the remove button to the right edge of the row.
                    Spacer(Modifier.weight(1f))
                    TextButton(onClick = { haptic.performHapticFeedback(HapticFeedbackType.TextHandleMove); vm.removeLine(line.id) }) { Text("Supprimer", color = MaterialTheme.colorScheme.primary) }
                }
            }
        }
    }
}

@Composable
private fun CouponBlock(vm: ClientViewModel, current: String?) {
    val haptic = LocalHapticFeedback.current
    // The typed code and the error message live only in this composable's remembered state, so
    // they survive recomposition but not the block leaving composition.
    var code by remember { mutableStateOf("") }
    var err by remember { mutableStateOf<String?>(null) }
    // With a coupon already applied, the input is replaced by a banner whose button asks the view
    // model to remove it.
    if (current != null) {
        Surface(Modifier.fillMaxWidth(), shape = MaterialTheme.shapes.medium, color = MaterialTheme.colorScheme.secondaryContainer) {
            Row(Modifier.padding(horizontal = 14.dp, vertical = 10.dp),
                verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.SpaceBetween) {
                Text("Coupon $current appliqué", color = MaterialTheme.colorScheme.onSecondaryContainer, style = MaterialTheme.typography.bodyMedium)
                TextButton(onClick = { vm.removeCoupon() }) { Text("Retirer", color = MaterialTheme.colorScheme.primary) }
            }
        }
    } else {
        Column(horizontalAlignment = Alignment.Start) {
            Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                // Any edit clears the previous error, so a stale message disappears as soon as the
                // user types.
                OutlinedTextField(value = code, onValueChange = { code = it; err = null },
                    modifier = Modifier.weight(1f), placeholder = { Text("Code promo") }, singleLine = true, shape = PillShape)
                Spacer(Modifier.width(8.dp))
                MassycaButton("Appliquer", {
                    haptic.performHapticFeedback(HapticFeedbackType.TextHandleMove)
                    // Blank input is ignored without any message. Otherwise the trimmed code is
                    // sent, and whatever message applyCoupon passes to the lambda is stored in err
                    // for display below.
                    if (code.isNotBlank()) vm.applyCoupon(code.trim()) { err = it }
                }, style = MassycaButtonStyle.SECONDARY)
            }
            // The error line is composed only while err is non-null.
            err?.let { Text(it, color = MaterialTheme.colorScheme.error, style = MaterialTheme.typography.bodySmall, modifier = Modifier.padding(top = 4.dp)) }
        }
    }
}

@Composable
private fun SummaryRow(label: String, value: String, accent: Boolean = false, muted: Boolean = false) {
    // Top alignment keeps label and value on the same baseline when either wraps to a second line.
    Row(Modifier.fillMaxWidth().padding(vertical = 3.dp), horizontalArrangement = Arrangement.SpaceBetween, verticalAlignment=Alignment.Top) {
        Text(label, color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodyMedium)
        // accent is checked first, so it wins if a caller sets both flags.
        Text(value, color = when {
            accent -> MaterialTheme.colorScheme.primary
            muted -> MaterialTheme.colorScheme.onSurfaceVariant
            else -> MaterialTheme.colorScheme.onSurface
        }, style = MaterialTheme.typography.bodyMedium)
    }
}
