package com.example.massyca.ui.components

import androidx.compose.runtime.Composable

/** Shared composable lambdas with no captured state. */
object ComposableSingletonsStateKt {
    /**
     * Kept as stored values so every use shares one lambda instance rather than creating a new
     * one.
     */
    internal val lambdaEmptyState: @Composable () -> Unit = {
        EmptyState("Rien \u00e0 afficher pour le moment.")
    }

    internal val lambdaSkeletonList: @Composable () -> Unit = {
        SkeletonList()
    }
}
