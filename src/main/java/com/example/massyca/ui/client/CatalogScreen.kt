package com.example.massyca.ui.client

import android.content.Intent
import android.net.Uri
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBars
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyGridItemSpanScope
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Search
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import coil.compose.AsyncImage
import com.example.massyca.Config
import com.example.massyca.data.AdCreative
import com.example.massyca.data.AdsApi
import com.example.massyca.data.Category
import com.example.massyca.data.Product
import com.example.massyca.data.ShopApi
import com.example.massyca.data.UiState
import com.example.massyca.data.toUiState
import com.example.massyca.ui.components.EmptyState
import com.example.massyca.ui.components.ErrorState
import com.example.massyca.ui.components.MassycaButton
import com.example.massyca.ui.components.MassycaButtonStyle
import com.example.massyca.ui.components.ProductCardSkeleton
import com.example.massyca.ui.components.staggeredEntrance
import com.example.massyca.ui.theme.PillShape
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * Boutique : recherche, catégories, tri, promo et fourchette de prix, grille paginée. Pas de
 * view model : l'état vit dans la composition et les appels vont directement à ShopApi.
 */
@Composable
fun CatalogScreen(onOpen: (String) -> Unit) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    var q by remember { mutableStateOf("") }
    var category by remember { mutableStateOf<String?>(null) }
    var sort by remember { mutableStateOf("newest") }
    var onSale by remember { mutableStateOf(false) }
    var minPrice by remember { mutableStateOf("") }
    var maxPrice by remember { mutableStateOf("") }
    var categories by remember { mutableStateOf<List<Category>>(emptyList()) }
    var products by remember { mutableStateOf<UiState<List<Product>>>(UiState.Loading) }
    var page by remember { mutableIntStateOf(1) }
    var pages by remember { mutableIntStateOf(1) }
    var more by remember { mutableStateOf<Job?>(null) }
    var retry by remember { mutableIntStateOf(0) }
    var ad by remember { mutableStateOf<AdCreative?>(null) }

    suspend fun fetch(p: Int) = ShopApi.products(
        category, q.trim().ifBlank { null }, sort, p,
        onSale = onSale, minPrice = minPrice.toIntOrNull(), maxPrice = maxPrice.toIntOrNull(),
    ).also { page = it.page; pages = it.pages }

    // Categories failing only leaves the "Tout" chip. The impression is counted once per fetch,
    // as the banner shows at the top of the list as soon as it arrives.
    LaunchedEffect(Unit) {
        categories = try { ShopApi.categories() } catch (_: Exception) { emptyList() }
    }
    LaunchedEffect(Unit) { ad = AdsApi.fetch("catalog")?.also { AdsApi.trackImpression(it.id) } }

    // Reloads page 1 on every filter change; the delay lets typing settle before a request.
    LaunchedEffect(q, category, sort, onSale, minPrice, maxPrice, retry) {
        delay(300)
        more?.cancel()
        products = UiState.Loading
        products = try { fetch(1).items.toUiState() } catch (e: Exception) {
            // A cancelled load (filters changed again) must not show an error.
            if (e is CancellationException) throw e
            UiState.Error(e.message ?: "Erreur")
        }
    }

    val loadMore = {
        more = scope.launch {
            val shown = (products as? UiState.Success)?.data.orEmpty()
            // On failure the list stays as it is and the button remains for another try.
            try { products = UiState.Success(shown + fetch(page + 1).items) }
            catch (_: Exception) {}
            finally { more = null }
        }
    }

    Column(Modifier.fillMaxSize().windowInsetsPadding(WindowInsets.statusBars)) {
        Text("Boutique", color = MaterialTheme.colorScheme.onSurface, style = MaterialTheme.typography.headlineSmall,
            modifier = Modifier.padding(16.dp))
        OutlinedTextField(
            value = q, onValueChange = { q = it },
            modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp),
            placeholder = { Text("Rechercher un produit…") },
            leadingIcon = { Icon(Icons.Outlined.Search, null) },
            singleLine = true, shape = PillShape,
        )
        LazyVerticalGrid(
            columns = GridCells.Fixed(2),
            modifier = Modifier.weight(1f).fillMaxWidth(),
            contentPadding = PaddingValues(16.dp),
            horizontalArrangement = Arrangement.spacedBy(12.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            val full: LazyGridItemSpanScope.() -> GridItemSpan = { GridItemSpan(maxLineSpan) }
            // Bannière promo, seulement quand la régie renvoie une création.
            ad?.let { a ->
                item(span = full) {
                    AsyncImage(
                        model = Config.imageUrl(a.image), contentDescription = a.title,
                        modifier = Modifier.fillMaxWidth().aspectRatio(a.aspectW.toFloat() / a.aspectH)
                            .clip(MaterialTheme.shapes.large)
                            .clickable { context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(AdsApi.clickUrl(a.id)))) },
                        contentScale = ContentScale.Crop,
                    )
                }
            }
            item(span = full) {
                LazyRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    item { FilterChip(category == null, { category = null }, { Text("Tout") }, shape = PillShape) }
                    items(categories) { c ->
                        FilterChip(category == c.slug, { category = c.slug }, { Text(c.name) }, shape = PillShape)
                    }
                }
            }
            item(span = full) {
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    FilterChip(sort == "newest", { sort = "newest" }, { Text("Nouveautés") }, shape = PillShape)
                    FilterChip(sort == "rating", { sort = "rating" }, { Text("Mieux notés") }, shape = PillShape)
                    FilterChip(onSale, { onSale = !onSale }, { Text("En promo") }, shape = PillShape)
                }
            }
            item(span = full) {
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    OutlinedTextField(minPrice, { minPrice = it }, Modifier.weight(1f), placeholder = { Text("Prix min") },
                        singleLine = true, shape = PillShape, keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number))
                    OutlinedTextField(maxPrice, { maxPrice = it }, Modifier.weight(1f), placeholder = { Text("Prix max") },
                        singleLine = true, shape = PillShape, keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number))
                }
            }
            when (val s = products) {
                is UiState.Loading -> items(6) { ProductCardSkeleton(Modifier.fillMaxWidth()) }
                is UiState.Empty -> item(span = full) {
                    EmptyState("Aucun produit", subtitle = "Essayez une autre recherche ou d'autres filtres.", icon = Icons.Outlined.Search)
                }
                is UiState.Error -> item(span = full) { ErrorState(s.message, onRetry = { retry++ }) }
                is UiState.Success -> {
                    items(s.data.size) { i ->
                        val p = s.data[i]
                        ProductCard(p, onClick = { onOpen(p.slug) }, modifier = Modifier.staggeredEntrance(i))
                    }
                    if (page < pages) item(span = full) {
                        MassycaButton("Voir plus", { loadMore() }, style = MassycaButtonStyle.OUTLINE, loading = more != null)
                    }
                }
            }
        }
    }
}
