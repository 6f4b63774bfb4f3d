/*
 * Pairs each stored attachment kind string with a display label; from turns a stored string back
 * into a kind.
 */
package com.tellato.desktop.data.cloud

enum class HFLogAttachmentKind(val raw: String, val label: String) {
    RELEASE_CERT("release_cert", "Release certificate (8130-3 / Form 1 / CoC)"),
    WORK_ORDER("work_order", "Work order"),
    PHOTO("photo", "Photo"),
    TEST_RESULT("test_result", "Test result"),
    FORM_337("form_337", "FAA Form 337"),
    INVOICE("invoice", "Invoice"),
    OTHER("other", "Other document");
    companion object {
        /**
         * Matching is exact and case-sensitive, and null or unknown strings fall back to OTHER.
         */
        fun from(raw: String?): HFLogAttachmentKind = entries.firstOrNull { it.raw == raw } ?: OTHER
    }
}
