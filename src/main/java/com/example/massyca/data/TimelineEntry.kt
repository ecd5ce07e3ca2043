package com.example.massyca.data

// ---------- Commandes (client) ----------

data class TimelineEntry(
    val status: String,
    val at: String?,
    val note: String?,
)
