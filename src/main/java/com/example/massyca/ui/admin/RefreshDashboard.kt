/*
 * Sets the flag true for one dashboard refresh, then false again.
 */
package com.example.massyca.ui.admin

import androidx.compose.runtime.MutableState

internal suspend fun refreshDashboard(model: AdminDashboardViewModel, refreshing: MutableState<Boolean>) {
    refreshing.value = true
    model.refresh()
    refreshing.value = false
}
