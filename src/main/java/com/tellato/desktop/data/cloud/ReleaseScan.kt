package com.tellato.desktop.data.cloud

/**
 * Pure, side-effect-free helpers behind "scan & upload releases": they turn a
 * scanned file name into an upload classification and a storage path, with no
 * I/O.
 */
object ReleaseScan {

    data class Plan(val ext: String, val contentType: String, val isPhoto: Boolean)

    /**
     * Decide the upload ext/content-type/category from the file name + the
     * given photo extensions. PDFs are filed as isPhoto=false; images as
     * isPhoto=true, uploaded as JPEG. null = a type we never upload (caller
     * skips it).
     */
    fun plan(fileName: String, photoExtensions: Collection<String>): Plan? {
        val ext = fileName.substringAfterLast('.', "").lowercase()
        return when {
            // This is checked first, so "pdf" stays a document even if it is listed among the
            // photo extensions.
            ext == "pdf" -> Plan(ext = "pdf", contentType = "application/pdf", isPhoto = false)
            // Extensions are matched case-insensitively, and every photo type is stored as "jpg",
            // so "scan.PNG" plans ext "jpg".
            ext in photoExtensions.map { it.lowercase() } ->
                Plan(ext = "jpg", contentType = "image/jpeg", isPhoto = true)
            else -> null
        }
    }

    /**
     * `{org}/{plane-folder}/{uuid}.{ext}` — all lowercase; a missing or blank
     * plane id is filed under `unassigned`.
     */
    fun path(orgId: String, planeId: String?, uuid: String, ext: String): String {
        val org = orgId.lowercase()
        // Whitespace-only ids count as blank, so "  " is filed under "unassigned".
        val plane = planeId?.takeIf { it.isNotBlank() }?.lowercase() ?: "unassigned"
        return "$org/$plane/${uuid.lowercase()}.${ext.lowercase()}"
    }
}
