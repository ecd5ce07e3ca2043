/*
 * Shows a status as a small pill. statusTone sorts the raw status into one of four tones, each
 * tone picks a theme colour, and statusLabelFr supplies the displayed text.
 */
package com.example.massyca.ui.components

import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.example.massyca.ui.theme.PillShape

/** Libellé français d'un statut en pastille, coloré selon sa tonalité. */
@Composable
fun StatusPill(status: String) {
    val c = when (statusTone(status)) {
        StatusTone.POSITIVE -> MaterialTheme.colorScheme.secondary
        StatusTone.ACTIVE -> MaterialTheme.colorScheme.primary
        StatusTone.NEUTRAL -> MaterialTheme.colorScheme.onSurfaceVariant
        StatusTone.NEGATIVE -> MaterialTheme.colorScheme.error
    }
    // The background is the tone colour at 12 % opacity, so the pill and its text always share one
    // hue.
    Surface(shape = PillShape, color = c.copy(alpha = 0.12f)) {
        Text(statusLabelFr(status), color = c, style = MaterialTheme.typography.labelSmall,
            fontWeight = FontWeight.Bold, modifier = Modifier.padding(horizontal = 10.dp, vertical = 4.dp))
    }
}
