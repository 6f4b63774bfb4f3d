package com.tellato.desktop.ui.shell

/** One pickable job: either a squawk or a work log. */
data class JobChoice(val label: String, val kind: String, val squawkId: String? = null, val workLogId: String? = null)
