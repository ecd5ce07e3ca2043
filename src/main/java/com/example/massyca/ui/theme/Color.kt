/*
 * Declares the app's fixed palette as opaque ARGB colors: brand oranges and greens, light-mode
 * neutrals, and darker tones that the dark color scheme uses for surfaces, lines and containers.
 */
package com.example.massyca.ui.theme

import androidx.compose.ui.graphics.Color

// === Marca ===
val Orange = Color(0xFFFF5A1F)
val OrangeDark = Color(0xFFE8470F)
val OrangeSoft = Color(0xFFFFE7DC)
val Forest = Color(0xFF0B5E4F)
val ForestDark = Color(0xFF084A3E)
val Mint = Color(0xFFE7F3EF)

// === Neutros & apoyo (modo claro) ===
val Ink = Color(0xFF0F100B)
val Graphite = Color(0xFF3A3A42)
val Muted = Color(0xFF6B7280)
val Line = Color(0xFFE7E7EC)
val Cloud = Color(0xFFF6F6F8)
val White = Color(0xFFFFFFFF)

// === Modo oscuro dedicado ===
val InkSurface = Color(0xFF17180F)
val InkSurfaceHi = Color(0xFF20221A)
val InkLine = Color(0xFF2C2E24)
val OnDarkMuted = Color(0xFF9CA091)
/**
 * Backs primaryContainer in the dark scheme.
 */
val OrangeContainerDark = Color(0xFF3A1608)
val ForestContainerDark = Color(0xFF0E2A24)
