/*
 * Provides the shared placeholders for list screens: an empty-state column, an error variant built
 * on it with a retry button, and grey skeleton shapes shown while data loads. Every skeleton is
 * made of Bone, a box clipped to a shape and filled with the theme's surfaceVariant colour, so
 * changing Bone changes every loading placeholder. EmptyState adds each spacer only together with
 * the optional part it separates, so a missing icon, subtitle or action leaves no gap.
 */
package com.example.massyca.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.CloudOff
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import com.example.massyca.ui.theme.PillShape

/** État vide centré : icône, titre, sous-titre et action facultatifs. */
@Composable
fun EmptyState(
    title: String,
    modifier: Modifier = Modifier,
    subtitle: String? = null,
    icon: ImageVector? = null,
    action: (@Composable () -> Unit)? = null,
) {
    // The caller's modifier comes first and 24 dp of padding is added inside it. The content is
    // centred both ways whenever the modifier gives the column more room than it needs.
    Column(modifier.padding(24.dp), verticalArrangement = Arrangement.Center, horizontalAlignment = Alignment.CenterHorizontally) {
        icon?.let {
            Icon(it, null, Modifier.size(56.dp), tint = MaterialTheme.colorScheme.primary)
            Spacer(Modifier.height(12.dp))
        }
        Text(title, color = MaterialTheme.colorScheme.onSurface, style = MaterialTheme.typography.titleMedium,
            fontWeight = FontWeight.Bold, textAlign = TextAlign.Center)
        // The spacer sits inside the optional block, so it appears only when there is a subtitle
        // to separate from the title.
        subtitle?.let {
            Spacer(Modifier.height(4.dp))
            Text(it, color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodyMedium, textAlign = TextAlign.Center)
        }
        action?.let {
            Spacer(Modifier.height(16.dp))
            it()
        }
    }
}

/** Erreur pleine zone avec un bouton « Réessayer ». */
@Composable
fun ErrorState(message: String, onRetry: () -> Unit, modifier: Modifier = Modifier) {
    // Reuses EmptyState with a fixed heading and a cloud-off icon. The message becomes the
    // subtitle, and the retry button is passed as the trailing action lambda.
    EmptyState("Oups…", modifier, subtitle = message, icon = Icons.Outlined.CloudOff) {
        MassycaButton("Réessayer", onRetry)
    }
}

@Composable
private fun Bone(modifier: Modifier, shape: Shape = MaterialTheme.shapes.small) {
    Box(modifier.clip(shape).background(MaterialTheme.colorScheme.surfaceVariant))
}

@Composable
private fun BoneLine(width: Dp, height: Dp = 12.dp) = Bone(Modifier.width(width).height(height))

/** Quelques lignes grises pendant un chargement de liste. */
@Composable
fun SkeletonList() {
    Column(Modifier.fillMaxWidth().padding(16.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
        // Always four full-width 72 dp placeholders, 12 dp apart, whatever the length of the list
        // being loaded.
        repeat(4) { Bone(Modifier.fillMaxWidth().height(72.dp), MaterialTheme.shapes.large) }
    }
}

/** Puce grise à la place d'une catégorie. */
@Composable
fun ChipSkeleton() = Bone(Modifier.width(96.dp).height(40.dp), PillShape)

/** Carte produit grise : image carrée, nom, prix. */
@Composable
fun ProductCardSkeleton(modifier: Modifier = Modifier.width(168.dp)) {
    Column(modifier) {
        // aspectRatio(1f) makes the image placeholder as tall as the card is wide, which is 168 dp
        // by default. The two lines below are 120 dp and 72 dp wide, and the second is 14 dp tall
        // instead of 12.
        Bone(Modifier.fillMaxWidth().aspectRatio(1f), MaterialTheme.shapes.large)
        Spacer(Modifier.height(10.dp))
        BoneLine(120.dp)
        Spacer(Modifier.height(6.dp))
        BoneLine(72.dp, 14.dp)
    }
}
