/*
 * Renders one product as a clickable card: a square image area with an optional corner badge, then
 * rating, name, price and vendor. Three values are derived once at the top and reused by both the
 * badge and the price block: onSale, isFree and the discount percentage. The image comes from the
 * URL that Config.imageUrl builds from the product's image field, with a placeholder icon when
 * that gives null. The private Tag helper draws the badge pill.
 */
package com.example.massyca.ui.client

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Star
import androidx.compose.material.icons.outlined.Image
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextDecoration
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import coil.compose.AsyncImage
import com.example.massyca.Config
import com.example.massyca.data.Product
import com.example.massyca.ui.components.fmtMoney
import com.example.massyca.ui.theme.PillShape

/** Carte produit — image carrée, badge réduction, nom, prix, vendeur. */
@Composable
fun ProductCard(product: Product, onClick: () -> Unit, modifier: Modifier = Modifier) {
    val scheme = MaterialTheme.colorScheme
    // A sale counts only when salePrice is present and strictly lower than price, so an equal or
    // higher salePrice is not treated as a discount.
    val onSale = product.salePrice != null && product.salePrice < product.price
    // Free requires no salePrice at all, so isFree and onSale can never both be true.
    val isFree = product.price <= 0 && product.salePrice == null
    // Percentage is taken off the original price: price 2000 and salePrice 1500 give (500 * 100) /
    // 2000 = 25, shown as "−25%".
    val discount = if (onSale) ((product.price - product.salePrice!!) * 100 / product.price) else 0

    Surface(
        modifier = modifier.clickable(onClick = onClick),
        shape = MaterialTheme.shapes.large,
        color = scheme.surface,
        border = BorderStroke(1.dp, scheme.outline),
        shadowElevation = 1.dp,
    ) {
        Column {
            // Image
            Box(
                Modifier.fillMaxWidth().aspectRatio(1f)
                    .clip(RoundedCornerShape(topStart = 20.dp, topEnd = 20.dp))
                    .background(scheme.surfaceVariant),
            ) {
                // When imageUrl yields null, the Elvis branch draws a centered outline icon on the
                // surfaceVariant background instead.
                Config.imageUrl(product.image)?.let {
                    AsyncImage(
                        model = it, contentDescription = product.name,
                        modifier = Modifier.fillMaxSize(), contentScale = ContentScale.Crop,
                    )
                } ?: Icon(Icons.Outlined.Image, contentDescription = null,
                    modifier = Modifier.size(40.dp).align(Alignment.Center), tint = scheme.outline)
                // badge promo / gratuit
                if (isFree) {
                    // The free badge is checked first and the discount badge is the fallback; with
                    // neither condition true, no badge is drawn.
                    Tag("Gratuit", scheme.onSurface, scheme.surface,
                        Modifier.align(Alignment.TopStart).padding(10.dp))
                } else if (onSale) {
                    Tag("−$discount%", scheme.primary, scheme.onPrimary,
                        Modifier.align(Alignment.TopStart).padding(10.dp))
                }
            }

            Column(Modifier.padding(12.dp)) {
                // The star row appears only for a positive rating, so unrated products show no
                // stars. String.format uses the default locale, so the decimal separator can be a
                // comma.
                if (product.rating > 0) {
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        Icon(Icons.Filled.Star, null, Modifier.size(13.dp), tint = scheme.primary)
                        Spacer(Modifier.size(3.dp))
                        Text(String.format("%.1f", product.rating), style = MaterialTheme.typography.labelSmall, color = scheme.onSurfaceVariant)
                    }
                    Spacer(Modifier.height(3.dp))
                }
                // The fixed 40dp height reserves room for up to two lines, so the price row starts
                // at the same offset whether the name is short or ellipsized.
                Text(product.name, color = scheme.onSurface, style = MaterialTheme.typography.bodyMedium,
                    maxLines = 2, overflow = TextOverflow.Ellipsis, modifier = Modifier.height(40.dp))
                Spacer(Modifier.height(6.dp))
                if (isFree) {
                    Text("Gratuit", color = scheme.onSurface,
                        style = MaterialTheme.typography.titleSmall, fontWeight = FontWeight.Bold)
                } else {
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        // This shows salePrice whenever it is non-null, even when it is not below
                        // price. For example, salePrice 2500 on price 2000 shows 2500 with no
                        // struck-through price, because onSale is false.
                        Text(fmtMoney(product.salePrice ?: product.price), color = scheme.primary,
                            style = MaterialTheme.typography.titleSmall, fontWeight = FontWeight.Bold)
                        if (onSale) {
                            Spacer(Modifier.size(6.dp))
                            // The original price is struck through only on a real sale, next to
                            // the lower price.
                            Text(fmtMoney(product.price), color = scheme.onSurfaceVariant,
                                style = MaterialTheme.typography.labelSmall, textDecoration = TextDecoration.LineThrough)
                        }
                    }
                }
                // The vendor line and its spacer appear only when vendorName is non-null, and it
                // is cut to one ellipsized line.
                product.vendorName?.let {
                    Spacer(Modifier.height(4.dp))
                    Text(it, color = scheme.secondary, style = MaterialTheme.typography.labelSmall, maxLines = 1, overflow = TextOverflow.Ellipsis)
                }
            }
        }
    }
}

/**
 * Pill badge drawn with background bg and text colour fg. The caller passes the alignment and
 * padding through modifier.
 */
@Composable
private fun Tag(text: String, bg: Color, fg: Color, modifier: Modifier = Modifier) {
    Surface(modifier = modifier, shape = PillShape, color = bg) {
        Text(text, color = fg, style = MaterialTheme.typography.labelSmall,
            fontWeight = FontWeight.Bold, modifier = Modifier.padding(horizontal = 8.dp, vertical = 3.dp))
    }
}
