/*
 * Writes the clock-in as a Java properties file, reads it back as an ActiveShift, and deletes it
 * when the shift ends; SharedStore calls save on every shift change and clear on cancel.
 */
package com.tellato.desktop.data

import java.io.File
import java.time.Instant
import java.util.Properties

/**
 * Keeps this machine's clock-in in ~/.tellato/active_shift.properties, so a restart resumes the
 * shift.
 */
object ShiftPersistence {
    private val file = File(System.getProperty("user.home"), ".tellato/active_shift.properties")

    fun save(shift: ActiveShift) {
        val p = Properties()
        // A null id or lunch time is left out of the file rather than stored, and load reads a
        // missing key back as null.
        shift.userId?.let { p["userId"] = it }
        p["userName"] = shift.userName
        p["startedAt"] = shift.startedAt.toString()
        shift.lunchStartedAt?.let { p["lunchStartedAt"] = it.toString() }
        p["lunchMinutesAccrued"] = shift.lunchMinutesAccrued.toString()
        p["lunchTaken"] = shift.lunchTaken.toString()
        shift.lunchEndedAt?.let { p["lunchEndedAt"] = it.toString() }
        p["cloudConfirmed"] = shift.cloudConfirmed.toString()
        // Creates the .tellato folder on first save; store then overwrites the whole file.
        file.parentFile.mkdirs()
        file.outputStream().use { p.store(it, "Hangar Flow clock-in") }
    }

    /** The saved shift, or null when there is none or it can't be read. */
    fun load(): ActiveShift? = runCatching {
        // This return leaves load itself with null, since runCatching is inline.
        if (!file.exists()) return null
        val p = Properties().apply { file.inputStream().use { load(it) } }
        // A missing startedAt or lunchMinutesAccrued makes parse or toInt throw, which runCatching
        // turns into null; missing booleans read as false.
        ActiveShift(
            userId = p.getProperty("userId"),
            userName = p.getProperty("userName"),
            startedAt = Instant.parse(p.getProperty("startedAt")),
            lunchStartedAt = p.getProperty("lunchStartedAt")?.let(Instant::parse),
            lunchMinutesAccrued = p.getProperty("lunchMinutesAccrued").toInt(),
            lunchTaken = p.getProperty("lunchTaken").toBoolean(),
            lunchEndedAt = p.getProperty("lunchEndedAt")?.let(Instant::parse),
            cloudConfirmed = p.getProperty("cloudConfirmed").toBoolean(),
        )
    }.getOrNull()

    fun clear() {
        // Deleting a file that isn't there does nothing.
        file.delete()
    }
}
