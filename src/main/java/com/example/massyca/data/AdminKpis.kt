package com.example.massyca.data

/** The four admin KPIs. */
data class AdminKpis(
    val revenue: PeriodKpi,
    val orders: PeriodKpi,
    val aov: PeriodKpi,
    val newCustomers: PeriodKpi,
)
