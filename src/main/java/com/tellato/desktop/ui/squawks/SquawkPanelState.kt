package com.tellato.desktop.ui.squawks

import androidx.compose.runtime.MutableState
import com.tellato.desktop.data.cloud.HFGapPage
import com.tellato.desktop.data.cloud.HFTroubleshootRun
import com.tellato.desktop.i18n.t
import com.tellato.desktop.ui.parts.pickFiles
import com.tellato.desktop.util.PhotoPrep
import java.io.File

// The state setters that the squawk panel's handlers call, and its photo picker.

fun setPrintError(printError: MutableState<String?>, message: String) { printError.value = message }

fun setPrinting(printing: MutableState<Boolean>, on: Boolean) { printing.value = on }

fun setExporting(exporting: MutableState<Boolean>, on: Boolean) { exporting.value = on }

fun setBusy(busy: MutableState<Boolean>, on: Boolean) { busy.value = on }

fun setNote(note: MutableState<String?>, message: String?) { note.value = message }

fun setPages(pagesRef: MutableState<List<HFGapPage>>, pages: List<HFGapPage>) { pagesRef.value = pages }

fun setRun(runRef: MutableState<HFTroubleshootRun?>, run: HFTroubleshootRun?) { runRef.value = run }

/** Image files the user picks in the system's file dialog; empty when cancelled. */
fun pickImageFiles(): List<File> = pickFiles(t("Add Photo"), PhotoPrep.pickerExtensions().toList(), true)
