package com.tellato.desktop.data.cloud

import com.tellato.core.model.HFManual
import com.tellato.desktop.i18n.t
import io.github.jan.supabase.storage.storage
import java.io.File

/** Local copies of the org's manual PDFs, under ~/.tellato/manuals/<manual id>/<file name>. */
object ManualCache {
    private fun fileOf(manual: HFManual): File =
        File(System.getProperty("user.home"), ".tellato/manuals/${manual.id}/" + manual.fileName.ifBlank { "manual.pdf" }.replace('/', '_'))

    fun isCached(manual: HFManual): Boolean = fileOf(manual).isFile

    /** The manual's local copy, downloaded from its storage bucket the first time. */
    suspend fun downloadForDesktop(manual: HFManual): File {
        val file = fileOf(manual)
        if (file.isFile) return file
        val path = manual.storagePath ?: error(t("Couldn't open that manual."))
        val bytes = SupabaseClientProvider.client.storage.from(manual.storageBucket ?: ManualImporter.BUCKET).downloadAuthenticated(path)
        file.parentFile.mkdirs()
        val part = File(file.parentFile, file.name + ".part")
        part.writeBytes(bytes)
        if (!part.renameTo(file)) error(t("Couldn't open that manual."))
        return file
    }
}
