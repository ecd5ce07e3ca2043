package com.example.massyca.ui.client

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBars
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import com.example.massyca.SessionViewModel
import com.example.massyca.ui.components.MassycaButton

/* ── Connexion / inscription ── */
@Composable
fun AuthScreen(session: SessionViewModel, message: String, onDone: () -> Unit, onBack: () -> Unit) {
    val token by session.token.collectAsState()
    val loggingIn by session.loggingIn.collectAsState()
    val error by session.error.collectAsState()
    var register by remember { mutableStateOf(false) }
    var email by remember { mutableStateOf("") }
    var password by remember { mutableStateOf("") }
    var firstName by remember { mutableStateOf("") }
    var lastName by remember { mutableStateOf("") }
    var submitted by remember { mutableStateOf(false) }

    // Done only once a submit from this screen has produced a token.
    LaunchedEffect(submitted, token) { if (submitted && token != null) onDone() }

    Column(Modifier.fillMaxSize().windowInsetsPadding(WindowInsets.statusBars).verticalScroll(rememberScrollState())) {
        IconButton(onClick = onBack, modifier = Modifier.padding(4.dp)) { Icon(Icons.AutoMirrored.Filled.ArrowBack, "Retour") }
        Column(Modifier.padding(horizontal = 24.dp)) {
            Text(if (register) "Créer un compte" else "Connexion", color = MaterialTheme.colorScheme.onSurface,
                style = MaterialTheme.typography.headlineSmall, fontWeight = FontWeight.Bold)
            Spacer(Modifier.height(4.dp))
            Text(message, color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodyMedium)
            Spacer(Modifier.height(20.dp))
            // Editing any field clears the previous error.
            if (register) {
                OutlinedTextField(firstName, { firstName = it; session.clearError() }, Modifier.fillMaxWidth(), label = { Text("Prénom") }, singleLine = true)
                Spacer(Modifier.height(12.dp))
                OutlinedTextField(lastName, { lastName = it; session.clearError() }, Modifier.fillMaxWidth(), label = { Text("Nom") }, singleLine = true)
                Spacer(Modifier.height(12.dp))
            }
            OutlinedTextField(email, { email = it; session.clearError() }, Modifier.fillMaxWidth(), label = { Text("E-mail") }, singleLine = true,
                keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Email))
            Spacer(Modifier.height(12.dp))
            OutlinedTextField(password, { password = it; session.clearError() }, Modifier.fillMaxWidth(), label = { Text("Mot de passe") }, singleLine = true,
                visualTransformation = PasswordVisualTransformation(), keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Password))
            error?.let {
                Spacer(Modifier.height(8.dp))
                Text(it, color = MaterialTheme.colorScheme.error, style = MaterialTheme.typography.bodySmall)
            }
            Spacer(Modifier.height(20.dp))
            MassycaButton(
                if (register) "Créer mon compte" else "Se connecter",
                {
                    submitted = true
                    if (register) session.register(email, password, firstName, lastName) else session.login(email, password)
                },
                Modifier.fillMaxWidth(),
                enabled = email.isNotBlank() && password.isNotEmpty(),
                loading = loggingIn,
            )
            Spacer(Modifier.height(8.dp))
            TextButton(onClick = { register = !register; session.clearError() }, modifier = Modifier.fillMaxWidth()) {
                Text(if (register) "Déjà un compte ? Se connecter" else "Pas encore de compte ? Créer un compte", color = MaterialTheme.colorScheme.primary)
            }
        }
    }
}
