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
    private val token = TokenStore.get(app)

    val days    = MutableStateFlow(30)
    val stats   = MutableStateFlow<UiState<AdminStats>>(UiState.Loading)
    val auditEntries = MutableStateFlow<List<AuditEntry>?>(emptyList())

    fun start() = viewModelScope.launch { refresh() }

    fun setDays(d: Int) {
        // Same range: return early so current stats aren't reset to Loading and refetched.
        if (days.value == d) return
        // Loading is set first so stats from the old range aren't shown meanwhile.
        days.value = d; stats.value = UiState.Loading; start()
    }

    suspend fun refresh() {
        // With no stored token nothing is fetched; stats keep their current value, even Loading.
        val t = token ?: return
        stats.value = try { UiState.Success(AdminApi.stats(t, days.value)) }
                      catch (e: Exception) { UiState.Error(e.message ?: "Erreur") }
        // A failed audit fetch leaves the list unset (null)
        auditEntries.value = try { AdminApi.audit(t, 8) }
                             catch (e: Exception) { null }
    }
}
