/*
 * A zone value whose data-class equality compares key, label and fee.
 */
package com.example.massyca.ui.client

data class Zone(val key: String, val label: String, val fee: Int)
