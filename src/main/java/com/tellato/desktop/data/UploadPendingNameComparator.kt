package com.tellato.desktop.data

import java.io.File

// Orders pending crash files by file name.
internal class UploadPendingNameComparator : Comparator<File> {
    /**
     * Plain String.compareTo ordering, so it is case-sensitive and uppercase names sort first.
     */
    override fun compare(a: File, b: File) = compareValues(a.name, b.name)
}
