package com.tellato.desktop.data.cloud

/** An outline entry paired with its section code and title. */
internal data class OutlineSection(val entry: ManualImporter.OutlineEntry, val code: String?, val title: String)
