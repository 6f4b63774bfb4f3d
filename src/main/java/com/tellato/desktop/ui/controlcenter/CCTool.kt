/*
 * Defines every Control Center tool tile as an enum entry carrying its label, icon, accent color
 * and one-line description. ccSections groups these entries into permission-gated sections. Each
 * of the 22 entries sits in exactly one section, so a new entry shows nowhere until a section list
 * names it. Within each section the tools keep the relative order of their declarations here, so
 * moving an entry puts that order out of step unless the section list changes too.
 */
package com.tellato.desktop.ui.controlcenter

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Add
import androidx.compose.material.icons.outlined.Assessment
import androidx.compose.material.icons.outlined.Assignment
import androidx.compose.material.icons.outlined.Badge
import androidx.compose.material.icons.outlined.EventRepeat
import androidx.compose.material.icons.outlined.FactCheck
import androidx.compose.material.icons.outlined.History
import androidx.compose.material.icons.outlined.Inventory2
import androidx.compose.material.icons.outlined.MenuBook
import androidx.compose.material.icons.outlined.NotificationsActive
import androidx.compose.material.icons.outlined.People
import androidx.compose.material.icons.outlined.PlaylistAddCheck
import androidx.compose.material.icons.outlined.QrCode2
import androidx.compose.material.icons.outlined.ReceiptLong
import androidx.compose.material.icons.outlined.ReportProblem
import androidx.compose.material.icons.outlined.Search
import androidx.compose.material.icons.outlined.Timer
import androidx.compose.material.icons.outlined.Upload
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector

import com.tellato.desktop.ui.theme.HFColors

/**
 * Labels are English literals, unlike DocType.localized, which passes its text through t. Several
 * entries reuse one icon, so only label and desc tell them apart.
 */
enum class CCTool(
    val label: String,
    val icon: ImageVector,
    val accent: Color,
    val desc: String,
) {
    /**
     * Shown under Aircraft & imports, which needs canImportFiles, as do the next four entries.
     */
    AddPlane(
        label = "Add Plane",
        icon = Icons.Outlined.Add,
        accent = HFColors.statusBlue,
        desc = "Create a new aircraft record",
    ),
    ImportManual(
        label = "Import Manual",
        icon = Icons.Outlined.Upload,
        accent = HFColors.statusBlue,
        desc = "Upload & index a maintenance PDF",
    ),
    BulkImport(
        label = "Bulk Import Files",
        icon = Icons.Outlined.Upload,
        accent = HFColors.statusGreen,
        desc = "Drop many PDFs — auto-match to planes",
    ),
    /**
     * Its desc points at WhatsDue, which sits in a section gated by canManageWorkLogs, not
     * canImportFiles.
     */
    ImportDueList(
        label = "Import Due List",
        icon = Icons.Outlined.EventRepeat,
        accent = HFColors.statusOrange,
        desc = "Intervals and due dates from a due list — goes to What's Due",
    ),
    /**
     * Shares the Upload icon with ImportManual and BulkImport.
     */
    ImportWorkLogs(
        label = "Import Work Card / Work Order",
        icon = Icons.Outlined.Upload,
        accent = HFColors.statusOrange,
        desc = "The work being done this visit — becomes work logs",
    ),
    /**
     * Shop floor, gated by canManageWorkLogs, holds this entry, TaskManager, Squawks, Logbook,
     * WhatsDue and History.
     */
    FindParts(
        label = "Find Parts",
        icon = Icons.Outlined.Search,
        accent = HFColors.statusBlue,
        desc = "Search manual text for part numbers",
    ),
    TaskManager(
        label = "Task Manager",
        icon = Icons.Outlined.PlaylistAddCheck,
        accent = HFColors.statusGreen,
        desc = "Standalone tasks outside work logs",
    ),
    Squawks(
        label = "Squawk Lists",
        icon = Icons.Outlined.ReportProblem,
        accent = HFColors.statusOrange,
        desc = "Manage discrepancies",
    ),
    /**
     * The Parts section, gated by canSeeParts, holds this entry with QuickPic and Receiving.
     */
    PartsRoom(
        label = "Parts",
        icon = Icons.Outlined.Inventory2,
        accent = HFColors.statusYellow,
        desc = "On the shelf, need to order, just arrived, cores back",
    ),
    QuickPic(
        label = "QuickPic Labels",
        icon = Icons.Outlined.QrCode2,
        accent = HFColors.statusBlue,
        desc = "Print QR labels for parts & equipment",
    ),
    /**
     * Declared between the parts tools but listed under Shop floor.
     */
    Logbook(
        label = "Logbook",
        icon = Icons.Outlined.MenuBook,
        accent = HFColors.statusBlue,
        desc = "The aircraft's permanent record — write, sign, void, export",
    ),
    /**
     * The only entry with the cyan accent.
     */
    Receiving(
        label = "Receiving",
        icon = Icons.Outlined.FactCheck,
        accent = HFColors.statusCyan,
        desc = "Parts that just arrived — inspect and accept before fitting",
    ),
    /**
     * People & time, gated by canManageMembers, holds this entry with Hours, AdminTimecard and
     * ActivityLog.
     */
    Users(
        label = "Users / Roster",
        icon = Icons.Outlined.People,
        accent = HFColors.statusBlue,
        desc = "Invite, edit, deactivate techs",
    ),
    Hours(
        label = "Hours / Payroll",
        icon = Icons.Outlined.Timer,
        accent = HFColors.statusGreen,
        desc = "Time entries by tech and date",
    ),
    /**
     * Uses the same Timer icon as Hours.
     */
    AdminTimecard(
        label = "Admin Timecard",
        icon = Icons.Outlined.Timer,
        accent = HFColors.statusBlue,
        desc = "Clock in/out with context",
    ),
    /**
     * Billing also needs canManageWorkLogs and holds this entry, Invoices, WorkOrders and
     * Finances.
     */
    Customers(
        label = "Customers",
        icon = Icons.Outlined.Badge,
        accent = HFColors.statusBlue,
        desc = "Who you bill, and which aircraft are theirs",
    ),
    /**
     * A Shop floor tile, though it is declared among the Billing entries.
     */
    WhatsDue(
        label = "What's Due",
        icon = Icons.Outlined.NotificationsActive,
        accent = HFColors.statusOrange,
        desc = "Recurring maintenance — hours, cycles and calendar, whichever comes first",
    ),
    Invoices(
        label = "Invoices",
        icon = Icons.Outlined.ReceiptLong,
        accent = HFColors.statusGreen,
        desc = "Invoices and quotes — the document you hand the customer",
    ),
    WorkOrders(
        label = "Work Orders",
        icon = Icons.Outlined.Assignment,
        accent = HFColors.statusOrange,
        desc = "The billable job — what a customer approves and an invoice bills",
    ),
    Finances(
        label = "Finances",
        icon = Icons.Outlined.Assessment,
        accent = HFColors.statusGreen,
        desc = "What each aircraft cost you against what it earned",
    ),
    /**
     * History and ActivityLog share the History icon and the muted accent but sit in different
     * sections.
     */
    History(
        label = "History",
        icon = Icons.Outlined.History,
        accent = HFColors.onSurfaceMuted,
        desc = "Completed work logs by date",
    ),
    ActivityLog(
        label = "Activity Log",
        icon = Icons.Outlined.History,
        accent = HFColors.onSurfaceMuted,
        desc = "Who added, imported, or changed what",
    ),
}
