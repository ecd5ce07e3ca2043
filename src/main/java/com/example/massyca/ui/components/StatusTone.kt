package com.example.massyca.ui.components

/** Semantic tone of a status (POSITIVE/ACTIVE/NEUTRAL/NEGATIVE). */
enum class StatusTone { POSITIVE, ACTIVE, NEUTRAL, NEGATIVE }
