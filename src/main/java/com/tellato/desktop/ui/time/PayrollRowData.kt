/*
 * Carries one user's payroll figures for a single pay period as an immutable value with no logic
 * of its own.
 */
package com.tellato.desktop.ui.time

import com.tellato.core.model.HFEmployeePay
import com.tellato.core.model.HFTimeEntry
import com.tellato.core.model.HFUserProfile
import com.tellato.desktop.data.payroll.PayPeriod

/**
 * The pay record is nullable, so a row can exist without one.
 */
internal data class PayrollRowData(
    val user: HFUserProfile,
    val pay: HFEmployeePay?,
    val period: PayPeriod,
    val entries: List<HFTimeEntry>,
    val approvedMinutes: Int,
    val pendingMinutes: Int,
    val owed: Double,
    val unpriced: Int,
    val pendingIds: List<String>,
)
