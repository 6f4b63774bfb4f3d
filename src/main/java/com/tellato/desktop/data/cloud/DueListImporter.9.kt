package com.tellato.desktop.data.cloud

import com.tellato.data.HFMaintenanceLinkSummary
import com.tellato.desktop.i18n.t
import kotlin.jvm.internal.Ref
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObjectBuilder
import kotlinx.serialization.json.JsonPrimitive

object DueListImporter {
    /** Result of an import run. */
    data class Outcome(
        val added: Int,
        val updated: Int,
        val retired: Int,
        /** Rows in the list that were skipped. */
        val rejected: List<Mapped.Rejected>,
        /** Rows that were already due on the list. */
        val overdueOnList: Int,
        val message: String,
        /** Rows whose matched live item needed no change. */
        val unchanged: Int = 0,
        /** Row counts per kind. */
        val byKind: Map<String, Int> = emptyMap(),
        /** Summary of the maintenance link stage, if any. */
        val link: HFMaintenanceLinkSummary? = null,
    )

    /** Diff to the UPDATE body: a column is written only when its value changed;
     *  a null new value is written as JSON null. */
    private fun JsonObjectBuilder.patchForString(col: String, old: String?, new: String?) {
        /**
         * Equal values, including both null, add no key, so an unchanged column is left out of the
         * body.
         */
        if (old != new) put(col, if (new != null) JsonPrimitive(new) else JsonNull)
    }
    private fun JsonObjectBuilder.patchForInt(col: String, old: Int?, new: Int?) {
        if (old != new) put(col, if (new != null) JsonPrimitive(new) else JsonNull)
    }
    private fun JsonObjectBuilder.patchForDouble(col: String, old: Double?, new: Double?) {
        if (old != new) put(col, if (new != null) JsonPrimitive(new) else JsonNull)
    }

    /** Puts a nullable string into the insert body; null is written as JSON null. */
    private fun JsonObjectBuilder.insertBodyString(k: String, v: String?) =
        put(k, if (v != null) JsonPrimitive(v) else JsonNull)

    /** Same idea for nullable numbers (Int, Double). */
    private fun JsonObjectBuilder.insertBodyNumber(k: String, v: Number?) =
        put(k, if (v != null) JsonPrimitive(v) else JsonNull)

    /**
     * The snake_case property name is the serialized key, so it must match the column name.
     */
    @Serializable
    private data class RetireRow(val is_active: Boolean)

    /** Reports saving progress on every 10th row. */
    private fun saveTick(done: Ref.IntRef, onProgress: (ImportProgress) -> Unit, total: Int) {
        // Checked before the increment, so the first row and every tenth after it report (done =
        // 0, 10, 20…). done.element + 1 turns the zero-based count into the row number shown; for
        // example, done = 0 with 25 rows gives "item 1 of 25".
        if (done.element % 10 == 0) {
            onProgress(ImportProgress("saving", done.element, total,
                t("Saving due item %1\$s of %2\$s", done.element + 1, total)))
        }
        done.element++
    }

    /**
     * Only the first 60 characters of the title are kept, then the reason is added.
     */
    private fun rejectedLabel(it: Mapped.Rejected): CharSequence =
        "${it.title.take(60)} (${it.reason})"
}
