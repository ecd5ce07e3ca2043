/*
 * Fetches the admin order list with the stored token and exposes a searched, status-filtered view
 * of it. refresh writes the raw list into ordersOrEmpty and a UiState into state, and filtered
 * recomputes whenever the list, search text or status filter changes. counts and byRef read the
 * last loaded list directly.
 */
package com.example.massyca.ui.admin

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.example.massyca.data.AdminApi
import com.example.massyca.data.AdminOrderDetail
import com.example.massyca.data.TokenStore
import com.example.massyca.data.UiState
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.launch

class AdminOrdersViewModel(app: Application) : AndroidViewModel(app) {

    /**
     * Read again on every access; when it is null, refresh returns without touching state.
     */
    private val token get() = TokenStore.get(getApplication())

    val state = MutableStateFlow<UiState<List<AdminOrderDetail>>>(UiState.Loading)
    val search = MutableStateFlow("")
    val statusFilter = MutableStateFlow("")      // "" = tous

    private val ordersOrEmpty = MutableStateFlow<List<AdminOrderDetail>>(emptyList())
    /**
     * The reference match ignores case and uses the untrimmed query, while the phone matches use
     * the trimmed query.
     */
    val filtered: StateFlow<List<AdminOrderDetail>> = combine(ordersOrEmpty, search, statusFilter) { list, q, st ->
        list.filter { o ->
            (q.isBlank() || o.ref.contains(q, true) ||
                o.customerPhone?.contains(q.trim()) == true || o.recipientPhone?.contains(q.trim()) == true)
                && (st.isBlank() || o.status == st)
        }
    }.stateIn(viewModelScope, SharingStarted.Eagerly, emptyList())

    /**
     * For example, statuses A, A, B give {A=2, B=1}.
     */
    fun counts(): Map<String, Int> = ordersOrEmpty.value.groupingBy { it.status }.eachCount()
    fun byRef(ref: String) = ordersOrEmpty.value.find { it.ref == ref }

    fun start() {
        load()
    }

    fun load() = viewModelScope.launch { refresh() }

    suspend fun refresh() {
        val t = token ?: return
        try {
            val list = AdminApi.orders(t)
            ordersOrEmpty.value = list
            state.value = if (list.isEmpty()) UiState.Empty else UiState.Success(list)
        } catch (e: Exception) {
            // A failed refresh leaves earlier data and state in place and reports an error only
            // when nothing has loaded yet.
            if (ordersOrEmpty.value.isEmpty()) state.value = UiState.Error(e.message ?: "Erreur")
        }
    }
}
