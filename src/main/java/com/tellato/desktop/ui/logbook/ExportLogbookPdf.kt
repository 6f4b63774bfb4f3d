package com.tellato.desktop.ui.logbook

import com.tellato.desktop.util.HFExportOps
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

// Runs the PDF export off the UI thread and returns the exporter's result message.
private suspend fun exportLogbookPdf(out: File): String {
    // Whatever printPdf returns is passed straight back to the caller once the IO work finishes.
    return withContext(Dispatchers.IO) {
        HFExportOps.printPdf(out)
    }
}
