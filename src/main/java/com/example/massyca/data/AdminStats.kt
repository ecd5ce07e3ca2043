/*
 * Groups one dashboard snapshot: KPIs for a period, a daily series, status and payment slices, top
 * products and vendors, alerts and recent orders.
 */
package com.example.massyca.data

data class AdminStats(
    val period: AdminPeriod,
    val kpis: AdminKpis,
    val series: List<DayPoint>,
    val statusBreakdown: List<Slice>,
    val paymentBreakdown: List<Slice>,
    val topProducts: List<TopProduct>,
    val topVendors: List<TopVendor>,
    val alerts: AdminAlerts,
    val lowStockItems: List<LowStockItem>,
    val recentOrders: List<OrderSummary>,
)
