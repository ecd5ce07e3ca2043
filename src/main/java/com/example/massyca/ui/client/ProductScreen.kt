/*
 * Shows one product's detail page, fetched by slug, with a purchase bar fixed below it.
 * ProductScreen owns the fetched state through three effects. The first loads the detail and
 * reruns on each retry. The second loads reviews. The third loads same-category products once the
 * detail has arrived, because it needs the category slug from that result. ProductContent draws
 * from those values and sends cart actions to the view model, whose cartBusy flag gates the
 * purchase buttons. Images, Info and ReviewRow are stateless pieces that ProductContent places in
 * its lazy list.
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
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBars
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.pager.HorizontalPager
import androidx.compose.foundation.pager.rememberPagerState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.Star
import androidx.compose.material.icons.outlined.Image
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextDecoration
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import coil.compose.AsyncImage
import com.example.massyca.ClientViewModel
import com.example.massyca.Config
import com.example.massyca.data.Product
import com.example.massyca.data.ProductDetail
import com.example.massyca.data.Review
import com.example.massyca.data.ShopApi
import com.example.massyca.data.UiState
import com.example.massyca.ui.components.ErrorState
import com.example.massyca.ui.components.MassycaButton
import com.example.massyca.ui.components.MassycaButtonStyle
import com.example.massyca.ui.components.SectionHeader
import com.example.massyca.ui.components.SkeletonList
import com.example.massyca.ui.components.fmtMoney
import com.example.massyca.ui.theme.PillShape

/* ── Fiche produit ── */
@Composable
fun ProductScreen(slug: String, vm: ClientViewModel, onBack: () -> Unit, onOpenCart: () -> Unit, onOpenProduct: (String) -> Unit) {
    // These four values are held in remember and written only by the effects below; the UI reads
    // them directly.
    var state by remember { mutableStateOf<UiState<ProductDetail>>(UiState.Loading) }
    var reviews by remember { mutableStateOf<List<Review>>(emptyList()) }
    var related by remember { mutableStateOf<List<Product>>(emptyList()) }
    // This counter only exists to restart the detail effect: incrementing it changes that effect's
    // key.
    var retry by remember { mutableIntStateOf(0) }

    // Keyed on slug and retry, so a new slug or a retry tap cancels any running fetch and starts
    // again. Reviews are not tied to retry, because their effect below is keyed on slug alone.
    LaunchedEffect(slug, retry) {
        // Resetting to Loading first makes a retry show skeletons instead of the old error while
        // the request runs. For example: error, tap retry, retry goes from 0 to 1, then Loading,
        // then Success or Error.
        state = UiState.Loading
        // Any exception becomes an Error state, and a null exception message falls back to
        // "Erreur".
        state = try { UiState.Success(ShopApi.productDetail(slug)) } catch (e: Exception) { UiState.Error(e.message ?: "Erreur") }
    }
    // Reviews and the related row are extras: a failure leaves them empty.
    LaunchedEffect(slug) { reviews = try { ShopApi.reviews(slug) } catch (_: Exception) { emptyList() } }
    // This is null unless the detail has loaded, so both the title and the related-products effect
    // wait on it.
    val product = (state as? UiState.Success)?.data
    // Keyed on the category slug only. While loading or after an error the key is null, so the
    // effect returns early and leaves related as it was.
    LaunchedEffect(product?.categorySlug) {
        val cat = product?.categorySlug ?: return@LaunchedEffect
        // The current product is filtered out by slug so it never appears among its own
        // suggestions; for example, a category of five items that includes this one yields four.
        related = try { ShopApi.products(category = cat).items.filter { it.slug != product.slug } } catch (_: Exception) { emptyList() }
    }

    Column(Modifier.fillMaxSize().windowInsetsPadding(WindowInsets.statusBars)) {
        Row(Modifier.padding(horizontal = 4.dp, vertical = 4.dp), verticalAlignment = Alignment.CenterVertically) {
            IconButton(onClick = onBack) { Icon(Icons.AutoMirrored.Filled.ArrowBack, "Retour") }
            // Until the detail loads, the title is empty rather than a placeholder; long names are
            // cut to one line with an ellipsis.
            Text(product?.name.orEmpty(), color = MaterialTheme.colorScheme.onSurface, style = MaterialTheme.typography.titleMedium,
                maxLines = 1, overflow = TextOverflow.Ellipsis)
        }
        // The Success branch passes Modifier.weight(1f) from this Column. ProductContent's list
        // therefore takes the height left after the top bar and the purchase bar, which keeps the
        // bar at the bottom. Any other state draws nothing under the top bar.
        when (val s = state) {
            is UiState.Loading -> SkeletonList()
            is UiState.Error -> ErrorState(s.message, onRetry = { retry++ }, modifier = Modifier.fillMaxSize())
            is UiState.Success -> ProductContent(s.data, reviews, related, vm, onOpenCart, onOpenProduct, Modifier.weight(1f))
            else -> {}
        }
    }
}

/**
 * Emits two siblings straight into the caller's Column, the scrolling list and the purchase
 * Surface. The caller's modifier, and with it the weight, goes to the list only.
 */
@Composable
private fun ProductContent(
    p: ProductDetail, reviews: List<Review>, related: List<Product>, vm: ClientViewModel,
    onOpenCart: () -> Unit, onOpenProduct: (String) -> Unit, modifier: Modifier,
) {
    val scheme = MaterialTheme.colorScheme
    val busy by vm.cartBusy.collectAsState()
    // Quantity starts at 1 and lives only in this composable; it reaches the view model only when
    // a cart button is pressed.
    var qty by remember { mutableIntStateOf(1) }
    // Same sale rule as ProductCard: only a sale price strictly below the price counts.
    val onSale = p.salePrice != null && p.salePrice < p.price

    // The 16dp bottom content padding leaves a gap between the last item and the purchase bar when
    // the list is scrolled to the end.
    LazyColumn(modifier.fillMaxWidth(), contentPadding = PaddingValues(bottom = 16.dp)) {
        item { Images(p) }
        item {
            Column(Modifier.padding(16.dp)) {
                Text(p.name, color = scheme.onSurface, style = MaterialTheme.typography.headlineSmall, fontWeight = FontWeight.Bold)
                Spacer(Modifier.height(6.dp))
                Row(verticalAlignment = Alignment.CenterVertically) {
                    // The main price is salePrice when set, otherwise price. With price 5000 and
                    // salePrice 4000, 4000 shows in primary and 5000 follows struck through.
                    Text(fmtMoney(p.salePrice ?: p.price), color = scheme.primary, style = MaterialTheme.typography.titleLarge, fontWeight = FontWeight.Bold)
                    if (onSale) {
                        Spacer(Modifier.width(8.dp))
                        Text(fmtMoney(p.price), color = scheme.onSurfaceVariant, style = MaterialTheme.typography.bodyMedium,
                            textDecoration = TextDecoration.LineThrough)
                    }
                }
                // The rating row is hidden at 0 or below, so an unrated product shows no star.
                if (p.rating > 0) {
                    Spacer(Modifier.height(4.dp))
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        Icon(Icons.Filled.Star, null, Modifier.size(16.dp), tint = scheme.primary)
                        Spacer(Modifier.size(4.dp))
                        // %.1f rounds to one decimal using the device's default locale, so 3.67
                        // shows as "3.7", or as "3,7" in a French locale.
                        Text(String.format("%.1f", p.rating), style = MaterialTheme.typography.bodyMedium, color = scheme.onSurfaceVariant)
                    }
                }
                Spacer(Modifier.height(8.dp))
                // The plural s is added only above one: an availability of 1 gives "1 disponible",
                // and 3 gives "3 disponibles".
                if (p.inStock) Text("En stock · ${p.available} disponible${if (p.available > 1) "s" else ""}", color = scheme.secondary, style = MaterialTheme.typography.labelLarge)
                else Text("Rupture de stock", color = scheme.error, style = MaterialTheme.typography.labelLarge)
                Spacer(Modifier.height(8.dp))
                // Each detail row appears only when its field is non-null, and absent fields leave
                // no gap.
                p.brand?.let { Info("Marque", it) }
                p.sku?.let { Info("Référence", it) }
                p.categoryName?.let { Info("Catégorie", it) }
                p.vendorName?.let { Info("Vendeur", it) }
                // The description block, including its header and spacing, appears only when a
                // description exists.
                p.description?.let {
                    Spacer(Modifier.height(12.dp))
                    SectionHeader("Description")
                    Spacer(Modifier.height(4.dp))
                    Text(it, color = scheme.onSurface, style = MaterialTheme.typography.bodyMedium)
                }
            }
        }
        // The Avis header is always shown. When there are no reviews, including after a failed
        // review fetch, a single placeholder line stands in.
        item {
            Column(Modifier.padding(horizontal = 16.dp)) {
                SectionHeader("Avis")
                Spacer(Modifier.height(8.dp))
                if (reviews.isEmpty()) Text("Aucun avis pour le moment.", color = scheme.onSurfaceVariant, style = MaterialTheme.typography.bodyMedium)
            }
        }
        // One lazy item per review, keyed by id, so review ids must be unique within the list.
        items(reviews, key = { it.id }) { r -> ReviewRow(r) }
        // The whole related section, header and carousel, is a single lazy item that is emitted
        // only when the list is non-empty.
        if (related.isNotEmpty()) {
            item {
                Column(Modifier.padding(16.dp)) { SectionHeader("Dans la même catégorie") }
                LazyRow(contentPadding = PaddingValues(horizontal = 16.dp), horizontalArrangement = Arrangement.spacedBy(12.dp)) {
                    // Cards have a fixed 168dp width and the row scrolls horizontally; a tap
                    // passes that product's slug to onOpenProduct.
                    items(related, key = { it.id }) { r ->
                        ProductCard(r, onClick = { onOpenProduct(r.slug) }, modifier = Modifier.width(168.dp))
                    }
                }
            }
        }
    }
    // Quantité et achat, fixes en bas
    Surface(color = scheme.surface, shadowElevation = 8.dp) {
        Column(Modifier.fillMaxWidth().padding(16.dp)) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text("Quantité", color = scheme.onSurfaceVariant, style = MaterialTheme.typography.bodyMedium)
                Spacer(Modifier.weight(1f))
                Surface(shape = PillShape, border = BorderStroke(1.dp, scheme.outline)) {
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        // Bounded between 1 and the units available.
                        IconButton(onClick = { qty-- }, enabled = qty > 1, modifier = Modifier.size(36.dp)) { Text("−") }
                        Text(qty.toString(), modifier = Modifier.width(24.dp), style = MaterialTheme.typography.titleSmall, textAlign = TextAlign.Center)
                        // The plus button disables once qty reaches p.available. With 3 available,
                        // qty can go 1, 2, 3 and then stop. With 0 or 1 available, plus never
                        // enables and qty stays at 1.
                        IconButton(onClick = { qty++ }, enabled = qty < p.available, modifier = Modifier.size(36.dp)) { Text("+") }
                    }
                }
            }
            Spacer(Modifier.height(12.dp))
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                // Both buttons send p.id and the current qty to vm.addToCart; Buy now also passes
                // onOpenCart as a trailing callback. Add to cart stays enabled while busy and
                // receives busy as loading, whereas Buy now is disabled while busy.
                MassycaButton("Ajouter au panier", { vm.addToCart(p.id, qty) }, Modifier.weight(1f),
                    style = MassycaButtonStyle.OUTLINE, enabled = p.inStock, loading = busy)
                MassycaButton("Acheter maintenant", { vm.addToCart(p.id, qty) { onOpenCart() } }, Modifier.weight(1f),
                    enabled = p.inStock && !busy)
            }
        }
    }
}

/**
 * Square image area; when there are no images, only a centred placeholder icon is shown.
 */
@Composable
private fun Images(p: ProductDetail) {
    Box(Modifier.fillMaxWidth().aspectRatio(1f).background(MaterialTheme.colorScheme.surfaceVariant)) {
        if (p.images.isEmpty()) {
            Icon(Icons.Outlined.Image, null, Modifier.size(48.dp).align(Alignment.Center), tint = MaterialTheme.colorScheme.outline)
        } else {
            // Swipeable only when there are several images, with a dot per image.
            val pager = rememberPagerState(pageCount = { p.images.size })
            // Each page resolves its image path through Config.imageUrl and crops the image to
            // fill the square.
            HorizontalPager(pager, Modifier.fillMaxSize(), userScrollEnabled = p.images.size > 1) { i ->
                AsyncImage(model = Config.imageUrl(p.images[i]), contentDescription = p.name,
                    modifier = Modifier.fillMaxSize(), contentScale = ContentScale.Crop)
            }
            if (p.images.size > 1) {
                Row(Modifier.align(Alignment.BottomCenter).padding(10.dp), horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                    // One dot per image. The dot at pager.currentPage is primary and the rest use
                    // surface, so with three images on the second page, dot index 1 is
                    // highlighted.
                    repeat(p.images.size) { i ->
                        val color = if (i == pager.currentPage) MaterialTheme.colorScheme.primary else MaterialTheme.colorScheme.surface
                        Box(Modifier.size(8.dp).background(color, CircleShape))
                    }
                }
            }
        }
    }
}

/**
 * The label column is fixed at 96dp, so values in consecutive Info rows line up.
 */
@Composable
private fun Info(label: String, value: String) {
    Row(Modifier.fillMaxWidth().padding(vertical = 2.dp)) {
        Text(label, color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodyMedium, modifier = Modifier.width(96.dp))
        Text(value, color = MaterialTheme.colorScheme.onSurface, style = MaterialTheme.typography.bodyMedium)
    }
}

/**
 * One review: the rating shown as "n/5" (a rating of 4 shows "4/5"), then the title and body, each
 * only when present.
 */
@Composable
private fun ReviewRow(r: Review) {
    Column(Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 8.dp)) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Icon(Icons.Filled.Star, null, Modifier.size(14.dp), tint = MaterialTheme.colorScheme.primary)
            Spacer(Modifier.size(4.dp))
            Text("${r.rating}/5", color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.labelMedium)
        }
        r.title?.let { Text(it, color = MaterialTheme.colorScheme.onSurface, style = MaterialTheme.typography.titleSmall, fontWeight = FontWeight.SemiBold) }
        r.body?.let { Text(it, color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodyMedium) }
    }
}
