package com.example.massyca.ui.components

import androidx.compose.runtime.Composable

/** Shared composable lambdas with no captured state. */
object StateContent {
    /**
     * Kept as stored values so every use shares one lambda instance rather than creating a new
     * one.
     */
    internal val emptyState: @Composable () -> Unit = {
        EmptyState("Rien à afficher pour le moment.")
    }

    internal val skeletonList: @Composable () -> Unit = {
        SkeletonList()
    }
}
