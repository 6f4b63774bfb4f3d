/*
 * Holds a work log draft's text fields; category defaults to "general".
 */
package com.tellato.desktop.ui.worklogs

internal data class WorkLogDraftEntry(val title: String = "", val category: String = "general", val details: String = "")
