/*
 * Builds a proposed update of an aircraft's times from times parsed off a due list, then writes it
 * to hf_aircraft once the user confirms. offer compares the A/F, ENG1–3, PROP1–2 and APU rows with
 * the HFPlane record and keeps a Change only for values that are present and differ. The Offer it
 * returns supplies the prompt and detail text for the user. apply then sends just those columns in
 * one update filtered by plane id, and throws HFWriteRefused unless every column reads back
 * matching.
 */
package com.tellato.desktop.data.cloud

import com.tellato.core.model.HFPlane
import com.tellato.data.HFWriteRefused
import com.tellato.desktop.i18n.t

import io.github.jan.supabase.postgrest.postgrest
import io.github.jan.supabase.postgrest.query.Columns

import java.time.LocalDate

import kotlin.math.abs
import kotlin.math.floor

import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.doubleOrNull
import kotlinx.serialization.json.jsonPrimitive

/**
 * Proposes writing the times parsed from a due list back to hf_aircraft and
 * applies them on confirmation.
 */
object DueListPlaneTimes {

    /**
     * oldText is the current value as display text, shown as "–" when null or blank; newValue is
     * the JSON value that apply writes.
     */
    data class Change(val column: String, val label: String, val oldText: String?, val newValue: JsonElement)

    data class Offer(
        val planeId: String,
        val tail: String,
        val asOf: String?,
        val airframeHours: Double?,
        val changes: List<Change>,
    ) {
        val prompt: String get() = when {
            // The prompt names the new hours only when airframe hours are among the changes; any
            // other mix gets the generic question.
            airframeHours != null && changes.any { it.column == "current_hours" } ->
                t("Update %1\$s to %2\$s hrs?", tail, fmt(airframeHours))
            else -> t("Update %s's times from this due list?", tail)
        }

        val detail: String get() = changes.joinToString(" · ") { c ->
            val nv = (c.newValue as? JsonPrimitive)?.contentOrNull ?: ""
            val num = nv.toDoubleOrNull()
            val shown = if (num != null) fmt(num) else nv
            "${c.label} ${c.oldText?.takeIf { it.isNotBlank() } ?: "–"} → $shown"
        }
    }

    /**
     * Whole numbers get grouping with no decimals (12345.0 becomes "12,345"); others keep one
     * decimal (12345.67 becomes "12,345.7").
     */
    fun fmt(v: Double): String = if (v == floor(v)) "%,d".format(v.toLong()) else "%,.1f".format(v)

    /** Column-ready plain value — never a thousands-grouped string. */
    private fun plain(v: Double): String = if (v == floor(v)) v.toLong().toString() else v.toString()

    /**
     * Values within 0.05 count as equal, so 1200.04 and 1200.0 match. A null on either side never
     * matches, so a missing old value always yields a change.
     */
    private fun sameNumber(a: Double?, b: Double?) = a != null && b != null && abs(a - b) < 0.05

    /**
     * Removes commas so grouped text like "1,234.5" parses as 1234.5; unparseable text gives null.
     */
    private fun textNum(s: String?): Double? = s?.replace(",", "")?.trim()?.toDoubleOrNull()

    /** A change for a component time, only when it carries a value and differs from the plane record. */
    private fun offerText(changes: MutableList<Change>, column: String, label: String, old: String?, v: Double?) {
        // An old value that fails to parse becomes null, so the new value is always offered.
        if (v != null && !sameNumber(textNum(old), v)) {
            changes.add(Change(column, label, old, JsonPrimitive(plain(v))))
        }
    }

    fun offer(plane: HFPlane, unitTimes: Map<String, WorkCardParser.UnitTime>): Offer? {
        if (unitTimes.isEmpty()) return null
        val af = unitTimes["A/F"]
        // The airframe row's date is preferred; otherwise the first unit row that carries a date
        // is used.
        val asOf = af?.asOf ?: unitTimes.values.firstNotNullOfOrNull { it.asOf }

        // Times on the plane dated after the due list win — no offer then.
        val manualTime = plane.timesAsOf?.take(10)?.let { runCatching { LocalDate.parse(it) }.getOrNull() }
        // If either date fails to parse, it becomes null and the newer-plane check below is
        // skipped. take(10) keeps only the date part of a timestamp.
        val listTime = asOf?.let { runCatching { LocalDate.parse(it) }.getOrNull() }
        // Equal dates do not suppress the offer; only a strictly later plane date does.
        if (manualTime != null && listTime != null && manualTime.isAfter(listTime)) return null

        val changes = mutableListOf<Change>()
        // The hours are written as a JSON number rather than the plain() string used for component
        // times.
        if (af?.hours != null && !sameNumber(plane.currentHours, af.hours)) {
            changes.add(Change("current_hours", t("Hours"), plane.currentHours?.let { fmt(it) }, JsonPrimitive(af.hours)))
        }
        af?.cycles?.let { cyc ->
            val ci = cyc.toInt()
            // Cycles are truncated to an integer and then compared exactly, so 3456.9 becomes
            // 3456.
            if (plane.currentCycles != ci) {
                changes.add(Change("current_cycles", t("Cycles"), plane.currentCycles?.let { fmt(it.toDouble()) }, JsonPrimitive(ci)))
            }
        }
        // Engine, prop and APU rows on the due list join the same offer.
        for (n in 1..3) {
            // Engine numbers that have no row on the due list are skipped.
            val eu = unitTimes["ENG$n"] ?: continue
            val (oldH, oldC) = when (n) {
                1 -> plane.engine1Hours to plane.engine1Cycles
                2 -> plane.engine2Hours to plane.engine2Cycles
                else -> plane.engine3Hours to plane.engine3Cycles
            }
            offerText(changes, "engine${n}_hours", t("Engine %s hours", n), oldH, eu.hours)
            offerText(changes, "engine${n}_cycles", t("Engine %s cycles", n), oldC, eu.cycles)
        }
        for (n in 1..2) {
            val pu = unitTimes["PROP$n"] ?: continue
            offerText(changes, "prop${n}_hours", t("Prop %s hours", n), if (n == 1) plane.prop1Hours else plane.prop2Hours, pu.hours)
        }
        unitTimes["APU"]?.let { au ->
            offerText(changes, "apu_hours", t("APU hours"), plane.apuHours, au.hours)
            offerText(changes, "apu_cycles", t("APU cycles"), plane.apuCycles, au.cycles)
        }
        if (changes.isEmpty()) return null
        // The as-of date stamps only when the airframe hours or cycles themselves move — a
        // component-only correction does not redate the aircraft.
        if (changes.any { it.column == "current_hours" || it.column == "current_cycles" } && asOf != null) {
            changes.add(Change("times_as_of", t("As of"), plane.timesAsOf, JsonPrimitive(asOf)))
        }
        return Offer(plane.id, plane.tailNumber, asOf, af?.hours, changes)
    }

    /**
     * Applies only the changed columns — other writers keep their fields. Verifies
     * the post-write read: the screen only says they're set when they ARE set.
     */
    suspend fun apply(offer: Offer) {
        val patch = JsonObject(offer.changes.associate { it.column to it.newValue })
        val cols = offer.changes.map { it.column }
        val cloudRecord = SupabaseClientProvider.client.postgrest.from("hf_aircraft")
        // The update is filtered by plane id. Zero returned rows, or more than one, throws
        // HFWriteRefused.
        val row = cloudRecord.update(patch) {
            // Selecting the changed columns back lets the loop below check what was actually
            // stored.
            select(Columns.list(listOf("id") + cols))
            filter { eq("id", offer.planeId) }
        }.decodeList<JsonObject>().singleOrNull()
            ?: throw HFWriteRefused("plane times")
        for (c in offer.changes) {
            // A column that is missing from the returned row counts as null and fails the check.
            val back = row[c.column] ?: JsonNull
            val want = c.newValue as JsonPrimitive
            val ok = when {
                back is JsonNull -> false
                // Numbers compare within 0.0001, so a value sent as the string "1234" still
                // matches a stored 1234.0.
                want.doubleOrNull != null && back.jsonPrimitive.doubleOrNull != null ->
                    abs(want.doubleOrNull!! - back.jsonPrimitive.doubleOrNull!!) < 0.0001
                else -> back.jsonPrimitive.contentOrNull?.take(10) == want.contentOrNull?.take(10)
            }
            // The first mismatch throws. The update has already run, so any columns that were
            // stored stay written.
            if (!ok) throw HFWriteRefused("plane times (${c.column})")
        }
    }
}
