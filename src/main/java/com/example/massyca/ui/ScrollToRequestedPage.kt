/*
 * Animates the pager to the requested page only when it lies in 0 until cardCount; for example, a
 * request for page 5 with 5 cards does nothing.
 */
package com.example.massyca.ui

import androidx.compose.foundation.pager.PagerState
import androidx.compose.runtime.MutableState

internal suspend fun scrollToRequestedPage(cardCount: Int, pager: PagerState, requestedPage: MutableState<Int>) {
    requestedPage.value.takeIf { it in 0 until cardCount }?.let { pager.animateScrollToPage(it) }
}
