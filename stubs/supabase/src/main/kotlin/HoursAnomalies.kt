// Stand-in for the hours-anomalies Edge Function (/functions/v1/hours-anomalies): the AI review of
// time entries can't be had here, so rules flag the entries sent ({"entries": [...]}): a user's day
// over 12 h, a day with an entry at clock-out's 16 h cap, and the same entry filed twice. Answers the
// list of flags {kind, user_name, entry_date, entry_ids, message}.
package stub.supabase

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.decodeFromJsonElement
import kotlinx.serialization.json.encodeToJsonElement
import kotlinx.serialization.json.jsonObject
import java.sql.Connection

@Serializable
data class HoursEntry(
    val id: String,
    @SerialName("user_name") val userName: String,
    @SerialName("entry_date") val entryDate: String,
    @SerialName("minutes_worked") val minutesWorked: Int,
    val notes: String,
)

@Serializable
data class HoursFlag(
    val kind: String,
    @SerialName("user_name") val userName: String,
    @SerialName("entry_date") val entryDate: String,
    @SerialName("entry_ids") val entryIds: List<String>,
    val message: String,
)

private const val CAP_MINUTES = 16 * 60

fun hoursAnomalies(userId: String?, body: JsonElement?, db: Connection): JsonElement {
    val entries = body?.jsonObject?.get("entries")?.let { Json.decodeFromJsonElement<List<HoursEntry>>(it) }.orEmpty()
    val flags = mutableListOf<HoursFlag>()
    for ((key, day) in entries.groupBy { it.userName to it.entryDate }) {
        val (user, date) = key
        val ids = day.map { it.id }
        val minutes = day.sumOf { it.minutesWorked }
        if (minutes > 12 * 60) flags += HoursFlag("over_12h", user, date, ids, "$user logged %.1f h on $date.".format(minutes / 60.0))
        val capped = day.filter { it.minutesWorked >= CAP_MINUTES || "capped at 16h" in it.notes }
        if (capped.isNotEmpty()) flags += HoursFlag("at_cap", user, date, capped.map { it.id }, "$user's shift on $date hit the 16 h clock-out cap; it was likely left open.")
        for (same in day.groupBy { it.minutesWorked to it.notes }.values.filter { it.size > 1 }) {
            flags += HoursFlag("duplicate", user, date, same.map { it.id }, "$user has the same ${same.first().minutesWorked} min entry ${same.size} times on $date.")
        }
    }
    return Json.encodeToJsonElement(flags)
}
