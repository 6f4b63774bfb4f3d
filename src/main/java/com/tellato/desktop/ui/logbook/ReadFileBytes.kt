/*
 * Reads a whole file into memory, blocking whichever thread calls it.
 */
package com.tellato.desktop.ui.logbook

import java.io.File

internal suspend fun readBytes(file: File): ByteArray = file.readBytes()
