package com.example.massyca.ui.client

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBars
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Person
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.example.massyca.ClientViewModel
import com.example.massyca.ui.components.EmptyState
import com.example.massyca.ui.components.MassycaButton
import com.example.massyca.ui.components.MassycaButtonStyle

/* ── Compte ── */
@Composable
fun AccountScreen(vm: ClientViewModel, loggedIn: Boolean, onLogin: () -> Unit, onLogout: () -> Unit) {
    Column(Modifier.fillMaxSize().windowInsetsPadding(WindowInsets.statusBars)) {
        Text("Mon compte", color = MaterialTheme.colorScheme.onSurface, style = MaterialTheme.typography.headlineSmall,
            modifier = Modifier.padding(16.dp))
        if (loggedIn) {
            EmptyState(
                title = "Vous êtes connecté",
                modifier = Modifier.fillMaxSize(),
                subtitle = "Vos commandes et votre panier sont liés à votre compte.",
                icon = Icons.Outlined.Person,
            ) {
                // The session drops the token first, then the view model reloads as a guest.
                MassycaButton("Se déconnecter", { onLogout(); vm.onAuthChanged() }, style = MassycaButtonStyle.OUTLINE)
            }
        } else {
            EmptyState(
                title = "Vous n'êtes pas connecté",
                modifier = Modifier.fillMaxSize(),
                subtitle = "Connectez-vous pour suivre vos commandes.",
                icon = Icons.Outlined.Person,
            ) { MassycaButton("Se connecter", onLogin) }
        }
    }
}
