/*
 * Builds the app's Material 3 theme. MassycaTheme picks one of two fixed color schemes from the
 * darkTheme flag, which defaults to the system setting, and passes it to MaterialTheme with the
 * shared Shapes and typography. Outside preview rendering it also makes the window's system bars
 * transparent and matches their icon contrast to the scheme. Two brand gradient accessors run from
 * orange to green.
 */
package com.example.massyca.ui.theme

import android.app.Activity
import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.material3.ColorScheme
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.SideEffect
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.toArgb
import androidx.compose.ui.platform.LocalView
import androidx.core.view.WindowCompat

/**
 * Orange primary, forest-green secondary and tertiary, white background and surface with Ink text;
 * surface containers step from White through Cloud to slightly darker greys as they rise.
 */
private val LightColors = lightColorScheme(
    // Primario: naranja de marca
    primary = Orange,
    onPrimary = White,
    primaryContainer = OrangeSoft,
    onPrimaryContainer = OrangeDark,
    // Secundario: verde profundo
    secondary = Forest,
    onSecondary = White,
    secondaryContainer = Mint,
    onSecondaryContainer = ForestDark,
    // Terciario: verde
    tertiary = Forest,
    onTertiary = White,
    tertiaryContainer = Mint,
    onTertiaryContainer = ForestDark,
    // Error
    error = Color(0xFFC5321B),
    onError = White,
    errorContainer = Color(0xFFFFE1DA),
    onErrorContainer = Color(0xFF7A1B0C),
    // Fondos, superficie y contenedores tipados
    background = White,
    onBackground = Ink,
    surface = White,
    onSurface = Ink,
    surfaceVariant = Cloud,
    onSurfaceVariant = Graphite,
    surfaceContainerLowest = White,
    surfaceContainerLow = Cloud,
    surfaceContainer = Cloud,
    surfaceContainerHigh = Color(0xFFF0F0F3),
    surfaceContainerHighest = Color(0xFFEAEAEE),
    // Líneas y contornos sutiles
    outline = Line,
    outlineVariant = Line,
    // Scrim semitransparente
    scrim = Color(0xCC0F100B)
)

/**
 * Keeps Orange as primary but swaps secondary and tertiary to a lighter teal with Ink text on it,
 * and stacks surface containers from near-black up through the InkSurface tones.
 */
private val DarkColors = darkColorScheme(
    primary = Orange,
    onPrimary = White,
    primaryContainer = OrangeContainerDark,
    onPrimaryContainer = Color(0xFFFFD9C9),
    secondary = Color(0xFF54C9B3),
    onSecondary = Ink,
    secondaryContainer = ForestContainerDark,
    onSecondaryContainer = Mint,
    tertiary = Color(0xFF54C9B3),
    onTertiary = Ink,
    tertiaryContainer = ForestContainerDark,
    onTertiaryContainer = Mint,
    error = Color(0xFFFF8A6E),
    onError = Ink,
    errorContainer = Color(0xFF5A1A0C),
    onErrorContainer = Color(0xFFFFD9CE),
    background = Ink,
    onBackground = White,
    surface = Ink,
    onSurface = White,
    surfaceVariant = InkSurface,
    onSurfaceVariant = OnDarkMuted,
    surfaceContainerLowest = Color(0xFF0B0C07),
    surfaceContainerLow = InkSurface,
    surfaceContainer = InkSurface,
    surfaceContainerHigh = InkSurfaceHi,
    surfaceContainerHighest = Color(0xFF2A2C22),
    outline = InkLine,
    outlineVariant = InkLine,
    scrim = Color(0xCC000000)
)

/** Gradiente de marca horizontal (naranja → verde). */
val massycaGradient: Brush
    get() = Brush.horizontalGradient(listOf(Orange, Forest))

/** Gradiente de marca lineal diagonal (naranja → verde). */
fun massycaGradient(): Brush = Brush.linearGradient(listOf(Orange, Forest))

@Composable
fun MassycaTheme(
    darkTheme: Boolean = isSystemInDarkTheme(),
    content: @Composable () -> Unit
) {
    // Re-evaluated on each recomposition, so toggling darkTheme swaps the whole scheme.
    val colorScheme = if (darkTheme) DarkColors else LightColors
    val view = LocalView.current
    // In edit mode the view's context may not be an Activity, so the cast below could fail; bar
    // setup is skipped there.
    if (!view.isInEditMode) {
        // SideEffect runs after each successful composition, so bar settings are re-applied
        // whenever darkTheme changes.
        SideEffect {
            val window = (view.context as Activity).window
            window.statusBarColor = Color.Transparent.toArgb()
            window.navigationBarColor = Color.Transparent.toArgb()
            val insets = WindowCompat.getInsetsController(window, view)
            // Light appearance means dark icons, requested only in light mode so icons stay
            // readable over the transparent bars.
            insets.isAppearanceLightStatusBars = !darkTheme
            insets.isAppearanceLightNavigationBars = !darkTheme
        }
    }
    MaterialTheme(
        colorScheme = colorScheme,
        shapes = Shapes,
        typography = typography,
        content = content
    )
}
