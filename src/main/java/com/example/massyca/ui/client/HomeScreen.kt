/*
 * Builds the client home screen from three view-model state flows (categories, popular products,
 * bestsellers), each rendered by its own row according to whether it is loading, loaded or failed.
 * HomeScreen collects the flows, shows one full-screen error with retry only when all three have
 * failed, and otherwise wraps a single scrolling column in pull-to-refresh. That column stacks a
 * branded hero with a search bar, trust badges, category chips, two product carousels and a seller
 * promotion band. A pull calls loadHome and loadCart, and the spinner stops once none of the three
 * states is Loading.
 */
package com.example.massyca.ui.client

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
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
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.LocalShipping
import androidx.compose.material.icons.outlined.Payments
import androidx.compose.material.icons.outlined.Search
import androidx.compose.material.icons.outlined.Verified
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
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
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.example.massyca.ClientViewModel
import com.example.massyca.R
import com.example.massyca.data.Category
import com.example.massyca.data.Product
import com.example.massyca.data.UiState
import com.example.massyca.ui.components.ChipSkeleton
import com.example.massyca.ui.components.ErrorState
import com.example.massyca.ui.components.ProductCardSkeleton
import com.example.massyca.ui.components.SectionHeader
import com.example.massyca.ui.components.staggeredEntrance
import com.example.massyca.ui.theme.Muted
import com.example.massyca.ui.theme.PillShape
import com.example.massyca.ui.theme.massycaGradient
import com.example.massyca.ui.theme.White
import java.util.Calendar

/**
 * Hero search bar, "Tout voir" link and category chips all call onSeeAll, while product cards pass
 * their slug to onOpenProduct.
 */
@Composable
fun HomeScreen(vm: ClientViewModel, onOpenProduct: (String) -> Unit, onSeeAll: () -> Unit, onOpenCart: () -> Unit) {
    val categories by vm.categories.collectAsState()
    val popular by vm.popular.collectAsState()
    val bestsellers by vm.bestsellers.collectAsState()

    // Requires all three states to be Error, so a single failed source still shows the rest of the
    // page, with that section's own error text or an empty gap.
    val allFailed = categories is UiState.Error && popular is UiState.Error && bestsellers is UiState.Error
    if (allFailed) {
        // Retry only calls loadHome, unlike a pull, which also calls loadCart.
        ErrorState("Connexion au serveur impossible. Vérifiez votre réseau.", onRetry = { vm.loadHome() }, modifier = Modifier.fillMaxSize())
        // The early return means no pull-to-refresh exists while everything has failed, so
        // retrying goes through the error button.
        return
    }

    // rafraîchir = recharger les données ; l'indicateur s'arrête quand plus rien ne charge
    var refreshing by remember { mutableStateOf(false) }
    // Keyed on all three states, so the effect reruns whenever any of them changes, and resets the
    // flag only once the last one leaves Loading.
    LaunchedEffect(categories, popular, bestsellers) {
        if (categories !is UiState.Loading && popular !is UiState.Loading && bestsellers !is UiState.Loading) refreshing = false
    }

    // isRefreshing is driven by the local flag rather than by the states, so an initial load shows
    // skeletons but no spinner.
    PullToRefreshBox(
        isRefreshing = refreshing,
        onRefresh = { refreshing = true; vm.loadHome(); vm.loadCart() },
        modifier = Modifier.fillMaxSize()
    ) {
    // Each section is its own lazy item, so the order here is the on-screen order from top to
    // bottom.
    LazyColumn(Modifier.fillMaxSize()) {
        // Hero dégradé étendu jusqu'aux bords (passe sous la barre d'état avec la couleur de marque)
        item { Hero(onSeeAll) }

        item { TrustRow() }

        item { Spacer(Modifier.height(8.dp)) }

        // Catégories
        item {
            Column(Modifier.padding(horizontal = 16.dp)) {
                SectionHeader("Catégories", subtitle = "Parcourez les rayons")
            }
        }
        // The chips are placed outside the padded Column, so the LazyRow's own content padding
        // lines the first chip up with the header.
        item { CategoriesRow(categories, onSeeAll) }

        item {
            Column(Modifier.padding(16.dp)) {
                SectionHeader("Les plus populaires", subtitle = "Tendances") {
                    Text("Tout voir", Modifier.clickable(onClick = onSeeAll), color = MaterialTheme.colorScheme.primary, style = MaterialTheme.typography.labelLarge)
                }
            }
        }
        // Bestsellers reuse the same row below, so loading and error handling look the same in
        // both carousels.
        item { ProductsRow(popular, onOpenProduct) }

        item { VendorBand() }

        item {
            Column(Modifier.padding(16.dp)) {
                SectionHeader("Meilleures ventes", subtitle = "Nos favoris du Gabon")
            }
        }
        item { ProductsRow(bestsellers, onOpenProduct) }

        item { Spacer(Modifier.height(16.dp)) }
    }
    }
}

@Composable
private fun Hero(onSearch: () -> Unit) {
    // The gradient is drawn before the status-bar inset padding, so the colour fills behind the
    // status bar while the content starts below it.
    Box(
        Modifier
            .fillMaxWidth()
            .background(massycaGradient)
            .windowInsetsPadding(WindowInsets.statusBars)
            .padding(start = 20.dp, top = 24.dp, end = 20.dp, bottom = 28.dp)
    ) {
        Column {
            Image(painterResource(R.drawable.ic_logo_massyca_white), "Massyca", Modifier.height(34.dp))
            Spacer(Modifier.height(18.dp))
            // Read once and remembered, so the greeting does not change while the hero stays
            // composed, even across the 18:00 boundary.
            val h = remember { Calendar.getInstance().get(Calendar.HOUR_OF_DAY) }
            // Hours 5 to 17 inclusive give "Bonjour": at 17:59 the hour is 17, so "Bonjour"; at
            // 18:00 or at 04:30 it is "Bonsoir".
            val greeting = if (h in 5..17) "Bonjour 👋" else "Bonsoir 👋"
            Text(greeting, color = Color.White.copy(alpha = 0.9f), fontWeight = FontWeight.SemiBold, style = MaterialTheme.typography.titleMedium)
            Spacer(Modifier.height(6.dp))
            Text("Tout s'achète, tout se vend.", color = Color.White, fontWeight = FontWeight.Bold, style = MaterialTheme.typography.headlineMedium)
            Text("La marketplace du Gabon.", color = Color.White.copy(alpha = 0.85f), style = MaterialTheme.typography.titleMedium)
            Spacer(Modifier.height(18.dp))
            // The whole surface is clickable and holds no text field, so the bar only navigates
            // and no query is typed here.
            Surface(
                Modifier.fillMaxWidth().clickable(onClick = onSearch), shape = PillShape,
                color = Color.White, shadowElevation = 3.dp
            ) {
                Row(Modifier.padding(horizontal = 18.dp, vertical = 14.dp), verticalAlignment = Alignment.CenterVertically) {
                    // A null content description means screen readers skip the icon and rely on
                    // the placeholder text.
                    Icon(Icons.Outlined.Search, null, tint = Muted)
                    Spacer(Modifier.width(10.dp))
                    Text("Rechercher un produit, une boutique…", color = Muted, style = MaterialTheme.typography.bodyMedium)
                }
            }
        }
    }
}

@Composable
private fun TrustRow() {
    Row(Modifier.fillMaxWidth().padding(16.dp), horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.Top) {
        // Each triple is icon, title and subtitle, destructured in the lambda below.
        listOf(
            Triple(Icons.Outlined.Payments, "Mobile Money", "Airtel & Moov"),
            Triple(Icons.Outlined.LocalShipping, "Livraison", "Partout au Gabon"),
            Triple(Icons.Outlined.Verified, "Vendeurs vérifiés", "Boutiques validées"),
        ).forEach { (icon, title, sub) ->
            Surface(Modifier.weight(1f), shape = MaterialTheme.shapes.medium, color = MaterialTheme.colorScheme.secondaryContainer) {
                // Every badge gets weight 1, so the three share the row width equally whatever
                // their text length.
                Column(Modifier.padding(12.dp), horizontalAlignment = Alignment.CenterHorizontally) {
                    Icon(icon, null, tint = MaterialTheme.colorScheme.onSecondaryContainer)
                    Spacer(Modifier.height(6.dp))
                    Text(title, color = MaterialTheme.colorScheme.onSecondaryContainer, fontWeight = FontWeight.Bold, style = MaterialTheme.typography.labelMedium)
                    Text(sub, color = MaterialTheme.colorScheme.onSecondaryContainer.copy(alpha = 0.8f), style = MaterialTheme.typography.labelSmall)
                }
            }
        }
    }
}

/**
 * Error and any other non-listed state render nothing, unlike ProductsRow, which shows the error
 * message.
 */
@Composable
private fun CategoriesRow(state: UiState<List<Category>>, onOpen: () -> Unit) {
    when (state) {
        is UiState.Success -> LazyRow(
            contentPadding = PaddingValues(horizontal = 16.dp),
            horizontalArrangement = Arrangement.spacedBy(8.dp)
        ) {
            // Items are built by index with no key, so a chip's state follows its position rather
            // than its category.
            items(state.data.size) { i ->
                val c = state.data[i]
                // Every chip calls the same callback with no argument, so the tapped category is
                // not passed on.
                Surface(Modifier.clickable(onClick = onOpen), shape = PillShape, color = MaterialTheme.colorScheme.surfaceVariant) {
                    Text(c.name, Modifier.padding(horizontal = 16.dp, vertical = 10.dp),
                        color = MaterialTheme.colorScheme.onSurface, style = MaterialTheme.typography.labelLarge)
                }
            }
        }
        is UiState.Loading -> LazyRow(
            contentPadding = PaddingValues(horizontal = 16.dp),
            horizontalArrangement = Arrangement.spacedBy(8.dp)
        ) { items(5) { ChipSkeleton() } }
        else -> { }
    }
}

/**
 * Loading shows four skeleton cards and Error shows the state's message in error colour, and any
 * other state draws nothing.
 */
@Composable
private fun ProductsRow(state: UiState<List<Product>>, onOpenProduct: (String) -> Unit) {
    when (state) {
        is UiState.Success -> LazyRow(
            contentPadding = PaddingValues(horizontal = 16.dp),
            horizontalArrangement = Arrangement.spacedBy(12.dp)
        ) {
            // The index also feeds staggeredEntrance, so each card receives its position in the
            // list.
            items(state.data.size) { i ->
                val p = state.data[i]
                // The slug captured from this item is the id handed to the product screen.
                ProductCard(p, onClick = { onOpenProduct(p.slug) },
                    modifier = Modifier.width(168.dp).staggeredEntrance(index = i))
            }
        }
        is UiState.Loading -> LazyRow(
            contentPadding = PaddingValues(horizontal = 16.dp),
            horizontalArrangement = Arrangement.spacedBy(12.dp)
        ) { items(4) { ProductCardSkeleton() } }
        is UiState.Error -> Text(state.message, Modifier.padding(16.dp), color = MaterialTheme.colorScheme.error, style = MaterialTheme.typography.bodySmall)
        else -> {}
    }
}

@Composable
private fun VendorBand() {
    // The outer Box supplies the 16 dp margin, so the surface's fillMaxWidth fills the space
    // inside that margin.
    Box(Modifier.padding(16.dp)) {
        Surface(Modifier.fillMaxWidth(), shape = MaterialTheme.shapes.large, color = MaterialTheme.colorScheme.secondary) {
            Column(Modifier.padding(20.dp)) {
                Text("Vendez sur Massyca", color = Color.White, fontWeight = FontWeight.Bold, style = MaterialTheme.typography.headlineSmall)
                Text("Touchez des milliers d'acheteurs au Gabon. Ouvrez votre boutique gratuitement et commencez à vendre.",
                    color = Color.White.copy(alpha = 0.9f), style = MaterialTheme.typography.bodyMedium)
                Spacer(Modifier.height(14.dp))
                Button(onClick = {}, shape = PillShape, colors = ButtonDefaults.buttonColors(containerColor = MaterialTheme.colorScheme.tertiary, contentColor = White)) {
                    Text("Devenir vendeur")
                }
            }
        }
    }
}
