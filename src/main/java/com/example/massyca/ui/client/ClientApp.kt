/*
 * Builds the client shell: a scaffold whose bottom bar mirrors the Tab entries, wrapped around a
 * NavHost that maps the tab routes plus product, checkout, tracking and auth routes to screens.
 * The ClientViewModel is started once, its snack flow feeds the snackbar host and its cart count
 * drives the cart badge, while the session token decides the loggedIn flag given to orders,
 * account and checkout. Screens report actions only through callbacks, which are turned here into
 * navigate or popBackStack calls, so no screen holds the controller.
 */
package com.example.massyca.ui.client

import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.core.tween
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Badge
import androidx.compose.material3.BadgedBox
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.NavigationBar
import androidx.compose.material3.NavigationBarItem
import androidx.compose.material3.Scaffold
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.hapticfeedback.HapticFeedbackType
import androidx.compose.ui.platform.LocalHapticFeedback
import androidx.compose.ui.text.style.TextOverflow
import androidx.navigation.NavGraph.Companion.findStartDestination
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.composable
import androidx.navigation.compose.currentBackStackEntryAsState
import androidx.navigation.compose.rememberNavController

import com.example.massyca.ClientViewModel
import com.example.massyca.SessionViewModel

/**
 * App cliente: NavigationBar con las pestañas de [Tab] y rutas con argumentos para
 * producto y seguimiento, mas checkout. Auth se muestra bajo demanda (desde pedidos,
 * cuenta o al finalizar compra).
 */
@Composable
fun ClientApp(vm: ClientViewModel, session: SessionViewModel, onLogout: () -> Unit) {
    val nav = rememberNavController()
    val haptic = LocalHapticFeedback.current
    // Keyed on Unit, so start runs once each time ClientApp enters composition, not on every
    // recomposition.
    LaunchedEffect(Unit) { vm.start() }

    val snackbar = remember { SnackbarHostState() }
    val snack by vm.snack.collectAsState()
    // The effect restarts whenever snack changes; showSnackbar suspends until the message is
    // dismissed, and only then is it consumed, so the same text can show again once snack has gone
    // back to null.
    LaunchedEffect(snack) { snack?.let { snackbar.showSnackbar(it); vm.consumeSnack() } }

    val cartCount by vm.cartCount.collectAsState()
    val token by session.token.collectAsState()
    // Recomputed on every token emission, so signing in or out immediately changes what orders,
    // account and checkout receive.
    val loggedIn = token != null
    val entry by nav.currentBackStackEntryAsState()
    val currentRoute = entry?.destination?.route
    // Argument routes report their pattern (for example "product/{slug}"), which matches no tab,
    // so the bar is hidden on product, checkout, tracking and auth screens.
    val showBar = Tab.entries.any { it.route == currentRoute }

    // Shared by orders, account and checkout; auth is pushed on top, so popping it returns to
    // whichever screen asked for it.
    val goAuth = { nav.navigate("auth") }

    Scaffold(
        bottomBar = {
            if (showBar) {
                NavigationBar {
                    Tab.entries.forEach { tab ->
                        NavigationBarItem(
                            selected = currentRoute == tab.route,
                            onClick = {
                                if (currentRoute != tab.route) {
                                    // Feedback fires only on a real tab change; tapping the
                                    // current tab still navigates, but launchSingleTop avoids a
                                    // duplicate entry.
                                    haptic.performHapticFeedback(HapticFeedbackType.TextHandleMove)
                                }
                                nav.navigate(tab.route) {
                                    // Popping to the start destination keeps at most one tab above
                                    // Home, saving the popped tab's stack so restoreState can
                                    // bring it back when that tab is selected again.
                                    popUpTo(nav.graph.findStartDestination().id) { saveState = true }
                                    launchSingleTop = true
                                    restoreState = true
                                }
                            },
                            icon = {
                                if (tab == Tab.CART && cartCount > 0) {
                                    // The badge appears only on the cart tab and only while the
                                    // count is above zero, showing the raw number.
                                    BadgedBox(badge = { Badge { Text("$cartCount") } }) {
                                        Icon(tab.icon, tab.label)
                                    }
                                } else Icon(tab.icon, tab.label)
                            },
                            label = {
                                Text(
                                    tab.label,
                                    style = MaterialTheme.typography.labelSmall,
                                    overflow = TextOverflow.Visible,
                                    softWrap = false,
                                    maxLines = 1,
                                )
                            },
                        )
                    }
                }
            }
        },
        snackbarHost = { SnackbarHost(snackbar) },
    ) { pad ->
        NavHost(
            navController = nav,
            startDestination = Tab.HOME.route,
            modifier = Modifier.fillMaxSize().padding(pad),
            enterTransition = { fadeIn(tween(220)) },
            exitTransition = { fadeOut(tween(180)) },
            popEnterTransition = { fadeIn(tween(220)) },
            popExitTransition = { fadeOut(tween(180)) },
        ) {
            // Home is both the start destination and the target that tab switches and finished
            // checkouts pop back to.
            composable(Tab.HOME.route) {
                HomeScreen(
                    vm,
                    onOpenProduct = { nav.navigate("product/$it") },
                    onSeeAll = { nav.navigate(Tab.CATALOG.route) },
                    onOpenCart = { nav.navigate(Tab.CART.route) },
                )
            }
            composable(Tab.CATALOG.route) {
                CatalogScreen(onOpen = { nav.navigate("product/$it") })
            }
            composable(Tab.CART.route) {
                CartScreen(
                    vm,
                    onCheckout = { nav.navigate("checkout") },
                    onContinue = { nav.navigate(Tab.CATALOG.route) },
                )
            }
            composable(Tab.ORDERS.route) {
                OrdersScreen(vm, loggedIn, onLogin = goAuth, onTrack = { nav.navigate("tracking/$it") })
            }
            composable(Tab.ACCOUNT.route) {
                AccountScreen(vm, loggedIn, onLogin = goAuth, onLogout = onLogout)
            }

            // A missing slug argument becomes an empty string rather than null; opening a related
            // product pushes a new entry, so back walks through the viewed products.
            composable("product/{slug}") { e ->
                val slug = e.arguments?.getString("slug").orEmpty()
                ProductScreen(
                    slug, vm,
                    onBack = { nav.popBackStack() },
                    onOpenCart = { nav.navigate(Tab.CART.route) },
                    onOpenProduct = { nav.navigate("product/$it") },
                )
            }
            composable("checkout") {
                // On completion, tracking is pushed after popping everything above Home (Home
                // itself is kept), so back from tracking lands on Home instead of returning to
                // checkout or cart.
                CheckoutScreen(
                    vm, loggedIn,
                    onLogin = goAuth,
                    onBack = { nav.popBackStack() },
                    onDone = { ref ->
                        nav.navigate("tracking/$ref") { popUpTo(Tab.HOME.route) }
                    },
                )
            }
            composable("tracking/{ref}") { e ->
                val ref = e.arguments?.getString("ref").orEmpty()
                // As with the product route, a missing ref is passed on as an empty string.
                TrackingScreen(vm, ref, onBack = { nav.popBackStack() })
            }
            composable("auth") {
                // On success auth is popped first and then onAuthChanged runs so the view model
                // can react to the new session; onBack only pops, without notifying it.
                AuthScreen(session, "Connectez-vous pour continuer.", onDone = {
                    nav.popBackStack()
                    vm.onAuthChanged()
                }, onBack = { nav.popBackStack() })
            }
        }
    }
}
