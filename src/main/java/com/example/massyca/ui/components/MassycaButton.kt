/*
 * Draws the brand's pill-shaped button in one of three looks picked by MassycaButtonStyle. OUTLINE
 * gives an OutlinedButton with a 1 dp border in the primary colour. Any other value gives a filled
 * Button, which uses the primary colour pair for PRIMARY and the secondary pair otherwise. Every
 * branch uses the same padding and the same inner content, so the text and the spinner sit alike
 * in all styles.
 */
package com.example.massyca.ui.components

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.LocalContentColor
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.example.massyca.ui.theme.PillShape

/** Bouton pilule de la marque : plein orange, plein vert ou contour. [loading] remplace le texte par un indicateur. */
@Composable
fun MassycaButton(
    text: String,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    style: MassycaButtonStyle = MassycaButtonStyle.PRIMARY,
    enabled: Boolean = true,
    loading: Boolean = false,
) {
    val scheme = MaterialTheme.colorScheme
    val padding = PaddingValues(horizontal = 20.dp, vertical = 12.dp)
    // The content is built once and handed to whichever button is chosen. The spinner reads
    // LocalContentColor, so it takes the content colour that the enclosing button sets, the same
    // colour its text would have.
    val content: @Composable () -> Unit = {
        if (loading) CircularProgressIndicator(Modifier.size(18.dp), color = LocalContentColor.current, strokeWidth = 2.dp)
        else Text(text, fontWeight = FontWeight.SemiBold, style = MaterialTheme.typography.labelLarge)
    }
    when (style) {
        // The button is disabled while loading as well as when enabled is false, so a pending
        // action cannot be clicked again until loading ends.
        MassycaButtonStyle.OUTLINE -> OutlinedButton(onClick, modifier, enabled && !loading, shape = PillShape,
            border = BorderStroke(1.dp, scheme.primary), contentPadding = padding,
            colors = ButtonDefaults.outlinedButtonColors(contentColor = scheme.primary)) { content() }
        else -> Button(onClick, modifier, enabled && !loading, shape = PillShape, contentPadding = padding,
            colors = if (style == MassycaButtonStyle.PRIMARY)
                ButtonDefaults.buttonColors(containerColor = scheme.primary, contentColor = scheme.onPrimary)
            else ButtonDefaults.buttonColors(containerColor = scheme.secondary, contentColor = scheme.onSecondary)) { content() }
    }
}
