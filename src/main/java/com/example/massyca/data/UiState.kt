package com.example.massyca.data

/** État uniforme d'un écran : loading / empty / error / success. */
sealed interface UiState<out T> {
    /**
     * Because T is declared out, these Nothing-typed states fit any UiState<T>.
     */
    data object Loading : UiState<Nothing>
    data object Empty : UiState<Nothing>
    data class Error(val message: String) : UiState<Nothing>
    data class Success<T>(val data: T) : UiState<T>
}

/** Convertit une liste en état Success/Empty. */
fun <T> List<T>.toUiState(): UiState<List<T>> =
    if (isEmpty()) UiState.Empty else UiState.Success(this)
