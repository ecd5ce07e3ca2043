package com.example.massyca.ui.components

import android.provider.Settings
import androidx.compose.animation.core.EaseOutCubic
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.tween
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.platform.LocalContext

/**
 * Whether the user has asked the system to reduce motion (the animator duration
 * scale is set to 0).
 */
@Composable
fun rememberReduceMotion(): Boolean {
    val ctx = LocalContext.current
    // With no keys, the setting is read once; a change while on screen isn't seen.
    return remember {
        // Defaults to 1f if unset, so motion stays on.
        Settings.Global.getFloat(
            ctx.contentResolver,
            Settings.Global.ANIMATOR_DURATION_SCALE, 1f,
        ) == 0f
    }
}

/**
 * Staggered entrance for a list item: fades in and slides up a few pixels, delayed by
 * [index] (capped so long lists don't take forever). A no-op when [reduceMotion] is
 * true, so content is shown immediately in that case.
 */
@Composable
fun Modifier.staggeredEntrance(index: Int, reduceMotion: Boolean = rememberReduceMotion()): Modifier {
    if (reduceMotion) return this
    var visible by remember { mutableStateOf(false) }
    LaunchedEffect(Unit) { visible = true }
    // The delay is capped at index 8: item 3 waits 150 ms, and items 8 and beyond wait 400 ms.
    val progress by animateFloatAsState(
        targetValue = if (visible) 1f else 0f,
        animationSpec = tween(
            durationMillis = 320,
            delayMillis = minOf(index, 8) * 50,
            easing = EaseOutCubic,
        ),
        label = "staggeredEntrance",
    )
    // At progress 0 the item is invisible and 24 px lower.
    return this.alpha(progress).graphicsLayer { translationY = (1f - progress) * 24f }
}
