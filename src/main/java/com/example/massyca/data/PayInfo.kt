/*
 * Carries amount2 and moneyType, with a status that may be null.
 */
package com.example.massyca.data

data class PayInfo(val amount2: Int, val moneyType: String, val status: String?)
