@file:JvmName("UiStateKt")

package com.example.massyca.data

/** Convertit une liste en état Success/Empty. */
fun <T> List<T>.toUiState(): UiState<List<T>> =
    if (isEmpty()) UiState.Empty else UiState.Success(this)
