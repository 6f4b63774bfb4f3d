package com.tellato.desktop.data.cloud

import java.time.Duration
import java.time.Instant

/** Pure rules over the custody trail. No I/O. */
object HFCustodyRules {
    val staleAfter: Duration = Duration.ofHours(12)

    /**
     * Only the current holder gets IN; anyone else gets OUT, even when someone else holds it.
     */
    fun nextAction(current: HFEquipmentCustody?, meUserId: String): HFCustodyAction = when {
        current == null || !current.isOut -> HFCustodyAction.OUT
        current.actorUserId == meUserId -> HFCustodyAction.IN
        else -> HFCustodyAction.OUT
    }

    fun isHandoff(current: HFEquipmentCustody?, meUserId: String): Boolean =
        current != null && current.isOut && current.actorUserId != meUserId

    fun isStale(current: HFEquipmentCustody?, now: Instant): Boolean {
        if (current == null || !current.isOut) return false
        // An out row without a timestamp is never treated as stale.
        val at = current.atInstant ?: return false
        // Strictly older than 12 hours: a row out at 08:00 turns stale only after 20:00, not at
        // it.
        return at.isBefore(now.minus(staleAfter))
    }

    /** Short human-readable custody status: who has it, else where it is, else "Available". */
    fun statusLine(current: HFEquipmentCustody?, now: Instant): String {
        if (current != null && current.isOut) {
            val who = current.actorName.takeIf { it.isNotBlank() } ?: "Someone"
            val where = current.whereLabel.takeIf { it.isNotBlank() }
            val base = if (where != null) "$who has it — $where" else "$who has it"
            return if (isStale(current, now)) "$base (check?)" else base
        }
        // When not out, the last known location is shown if present.
        val loc = current?.locationName?.takeIf { it.isNotBlank() }
        return if (loc != null) "In $loc" else "Available"
    }

    /** Most recent custody row wins; ties are broken by the third element. */
    fun currentFromLog(rows: List<Triple<String, HFEquipmentCustody, String>>): HFEquipmentCustody? =
        rows.maxWithOrNull(compareBy({ it.second.atInstant ?: Instant.EPOCH }, { it.third }))?.second
}
