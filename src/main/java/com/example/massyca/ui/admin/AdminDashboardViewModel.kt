/*
 * Loads admin statistics for a chosen day range and a short audit list, exposing both as state
 * flows. setDays changes the range, resets stats to loading and launches a fetch in the view
 * model's scope. refresh reads both through AdminApi with the stored token, and does nothing
 * without one.
 */
package com.example.massyca.ui.admin

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.example.massyca.data.AdminApi
import com.example.massyca.data.AdminStats
import com.example.massyca.data.AuditEntry
import com.example.massyca.data.TokenStore
import com.example.massyca.data.UiState
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch

class AdminDashboardViewModel(app: Application) : AndroidViewModel(app) {
    /**
     * Read on each access, so the next refresh sees a token stored or cleared later.
     */
    private val token get() = TokenStore.get(getApplication())

    val days    = MutableStateFlow(30)
    val stats   = MutableStateFlow<UiState<AdminStats>>(UiState.Loading)
    /**
     * Starts empty, not null, so null means only a failed audit fetch.
     */
    val auditEntries = MutableStateFlow<List<AuditEntry>?>(emptyList())

    fun start() = viewModelScope.launch { refresh() }

    fun setDays(d: Int) {
        if (days.value == d) return
        days.value = d; stats.value = UiState.Loading; start()
    }

    suspend fun refresh() {
        val t = token ?: return
        // Captured before the call so the check after it can spot a range change.
        val d = days.value
        val s = try { UiState.Success(AdminApi.stats(t, d)) }
                catch (e: Exception) { UiState.Error(e.message ?: "Erreur") }
        // An answer for a range changed meanwhile is dropped; the new range's own fetch sets it.
        if (days.value == d) stats.value = s
        // A failed audit fetch leaves the list unset (null)
        auditEntries.value = try { AdminApi.audit(t, 8) }
                             catch (e: Exception) { null }
    }
}
