/*
 * Hosts the app's single Compose activity, which chooses the whole UI from session state. onCreate
 * sets the osmdroid user agent, enables edge-to-edge and then observes the token, role and ready
 * flows of SessionViewModel. A spinner shows while a token exists but the session is not ready.
 * Otherwise the role string selects the courier, vendor, admin or client screen, and each one gets
 * the same logout callback.
 */
package com.example.massyca

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.lifecycle.viewmodel.compose.viewModel
import com.example.massyca.ui.CourierScreen
import com.example.massyca.ui.VendorScreen
import com.example.massyca.ui.admin.AdminApp
import com.example.massyca.ui.client.ClientApp
import com.example.massyca.ui.theme.MassycaTheme
import org.osmdroid.config.Configuration

class MainActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Configuration requise par osmdroid (identification du client aux serveurs de tuiles)
        Configuration.getInstance().userAgentValue = packageName
        enableEdgeToEdge()
        setContent {
            MassycaTheme {
                val sessionVm: SessionViewModel = viewModel()
                val token by sessionVm.token.collectAsState()
                val role by sessionVm.role.collectAsState()
                val ready by sessionVm.ready.collectAsState()
                // Keying remember on sessionVm keeps one lambda instance across recompositions, so
                // child screens receive a stable onLogout.
                val onLogout = remember(sessionVm) { { sessionVm.logout() } }
                when {
                    // Session en cours de validation → écran de chargement
                    token != null && !ready -> LoadingScreen()
                    // The loading branch is tested first, so a role is only acted on once the
                    // session is ready or when there is no token.
                    role == "delivery" -> {
                        val vm: CourierViewModel = viewModel()
                        CourierScreen(vm, onLogout = onLogout)
                    }
                    role == "vendor" -> {
                        val vm: VendorViewModel = viewModel()
                        VendorScreen(vm, onLogout = onLogout)
                    }
                    role == "admin" -> AdminApp(onLogout = onLogout)
                    else -> {
                        // A null role or any role string not matched above falls through to the
                        // client app, which also receives sessionVm.
                        val vm: ClientViewModel = viewModel()
                        ClientApp(vm, sessionVm, onLogout = onLogout)
                    }
                }
            }
        }
    }
}

@Composable
internal fun LoadingScreen() {
    // Centres the spinner both vertically and horizontally over the full screen.
    Column(
        modifier = Modifier.fillMaxSize(),
        verticalArrangement = Arrangement.Center,
        horizontalAlignment = Alignment.CenterHorizontally) { CircularProgressIndicator() }
}
