package com.tellato.desktop.ui.shell

import androidx.compose.ui.graphics.vector.ImageVector

/** One executable command entry. */
private data class Command(val label: String, val sublabel: String, val icon: ImageVector, val action: () -> Unit)
