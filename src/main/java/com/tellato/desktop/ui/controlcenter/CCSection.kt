package com.tellato.desktop.ui.controlcenter

import com.tellato.desktop.data.AuthState
import com.tellato.desktop.ui.controlcenter.CCTool.*

/**
 * Groups tools under one heading; the list keeps the order it is given in.
 */
internal data class CCSection(
    val title: String,
    val tools: List<CCTool>,
)

/**
 * The Control Center's sections for [auth], each shown when its permission allows, tools in CCTool
 * order. A tech holds none of the permissions and gets no section: the screen shows the TechTool tiles.
 */
internal fun ccSections(auth: AuthState): List<CCSection> = listOfNotNull(
    CCSection("Aircraft & imports", listOf(AddPlane, ImportManual, BulkImport, ImportDueList, ImportWorkLogs)).takeIf { auth.canImportFiles },
    CCSection("Shop floor", listOf(FindParts, TaskManager, Squawks, Logbook, WhatsDue, History)).takeIf { auth.canManageWorkLogs },
    CCSection("Parts", listOf(PartsRoom, QuickPic, Receiving)).takeIf { auth.canSeeParts },
    CCSection("People & time", listOf(Users, Hours, AdminTimecard, ActivityLog)).takeIf { auth.canManageMembers },
    CCSection("Billing", listOf(Customers, Invoices, WorkOrders, Finances)).takeIf { auth.canManageWorkLogs },
)
