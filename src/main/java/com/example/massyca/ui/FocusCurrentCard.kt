/*
 * Moves the map focus to the coordinates of the pager's current card; if the page has no
 * coordinate entry, focus stays unchanged.
 */
package com.example.massyca.ui

import androidx.compose.foundation.pager.PagerState
import androidx.compose.runtime.MutableState

internal fun focusCurrentCard(
    cardLatLng: List<Pair<Double, Double>>, pager: PagerState,
    focus: MutableState<Pair<Double, Double>?>
) = cardLatLng.getOrNull(pager.currentPage)?.let { focus.value = it }
