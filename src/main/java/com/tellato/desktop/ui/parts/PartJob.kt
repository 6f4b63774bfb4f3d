/*
 * Labels a job; workLogId and squawkId both default to null.
 */
package com.tellato.desktop.ui.parts

internal data class PartJob(val label: String, val workLogId: String? = null, val squawkId: String? = null)
