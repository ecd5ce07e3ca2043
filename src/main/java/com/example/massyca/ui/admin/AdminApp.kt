/*
 * Builds the admin shell: a top bar with logout, a two-tab bottom bar and a NavHost for the
 * dashboard, the orders list and order detail. One orders VM and one dashboard VM are created here
 * and passed into the destinations, so both tabs share their state. While AdminApp is composed, a
 * realtime connection opened with the stored token reloads both VMs on every event. The top bar
 * title and the selected tab are both derived from the current route.
 */
package com.example.massyca.ui.admin

import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Dashboard
import androidx.compose.material.icons.filled.ExitToApp
import androidx.compose.material.icons.filled.ListAlt
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.NavigationBar
import androidx.compose.material3.NavigationBarItem
import androidx.compose.material3.Scaffold
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.getValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.style.TextOverflow
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.navigation.NavGraph.Companion.findStartDestination
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.composable
import androidx.navigation.compose.currentBackStackEntryAsState
import androidx.navigation.compose.rememberNavController
import com.example.massyca.data.Realtime
import com.example.massyca.data.TokenStore

/**
 * Keeps the label on one unwrapped line, and lets it draw past its slot rather than being cut with
 * an ellipsis.
 */
@Composable
private fun NavLabel(text: String) {
    Text(
        text,
        style = MaterialTheme.typography.labelSmall,
        maxLines = 1,
        softWrap = false,
        overflow = TextOverflow.Visible
    )
}

@Composable
fun AdminApp(onLogout: () -> Unit) {
    val nav = rememberNavController()
    val navBackStackEntry by nav.currentBackStackEntryAsState()
    // Before the first destination is on the back stack the route is null, so it falls back to the
    // start destination's route.
    val route = navBackStackEntry?.destination?.route ?: "dashboard"

    // Single shared orders VM, used by the dashboard and the orders list
    val ordersVm = viewModel<AdminOrdersViewModel>()

    // Single shared dashboard VM
    val dashVm = viewModel<AdminDashboardViewModel>()
    val appCtx = LocalContext.current.applicationContext
    // One realtime connection that refreshes both VMs on changes
    DisposableEffect(Unit) {
        // With no stored token, rt stays null, no connection opens and onDispose does nothing.
        val token = TokenStore.get(appCtx)
        val rt = token?.let { Realtime(it, onEvent = { ordersVm.load(); dashVm.start() }).also { r -> r.connect() } }
        onDispose { rt?.disconnect() }
    }

    // A detail route such as "order/42" is checked first, and any other route gets the dashboard
    // title.
    val title = when {
        route.startsWith("order/") -> "Commande"
        route == "orders" -> "Commandes"
        else -> "Tableau de bord"
    }

    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text(title, style = MaterialTheme.typography.titleLarge) },
                actions = { IconButton(onClick = onLogout) { Icon(Icons.Default.ExitToApp, contentDescription = "Déconnexion") } }
            )
        },
        bottomBar = {
            NavigationBar {
                // Popping to the start destination and launching single-top keep repeated tab taps
                // from stacking copies of a screen.
                NavigationBarItem(selected = route == "dashboard", onClick = { nav.navigate("dashboard") { popUpTo(nav.graph.findStartDestination().id); launchSingleTop = true } }, icon = { Icon(Icons.Default.Dashboard, contentDescription = "Tableau de bord") }, label = { NavLabel("Tableau de bord") })
                // The orders tab also stays selected while an order's detail is shown.
                NavigationBarItem(selected = route == "orders" || route.startsWith("order/"), onClick = { nav.navigate("orders") { popUpTo(nav.graph.findStartDestination().id); launchSingleTop = true } }, icon = { Icon(Icons.Default.ListAlt, contentDescription = "Commandes") }, label = { NavLabel("Commandes") })
            }
        }
    ) { padding ->
        NavHost(navController = nav, startDestination = "dashboard", modifier = Modifier.padding(padding)) {
            composable("dashboard") {
                AdminDashboardScreen(
                    dashVm,
                    onOpenOrder = { ref -> nav.navigate("order/$ref") },
                    onOpenAwaiting = {
                        ordersVm.statusFilter.value = "AWAITING_VALIDATION"
                        nav.navigate("orders") { launchSingleTop = true }
                    }
                )
            }
            composable("orders") {
                AdminOrdersScreen(ordersVm, onOpenOrder = { ref -> nav.navigate("order/$ref") })
            }
            composable("order/{ref}") { entry ->
                val detailVm = viewModel<AdminOrderDetailViewModel>()
                // A missing ref argument becomes an empty string.
                val ref = entry.arguments?.getString("ref").orEmpty()
                AdminOrderDetailScreen(detailVm, ref, onBack = { nav.popBackStack() })
            }
        }
    }
}
