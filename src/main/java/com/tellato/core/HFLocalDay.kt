package com.tellato.core

import java.time.LocalDate
import java.time.OffsetDateTime
import java.time.ZoneId

/**
 * The viewer's local day of an ISO timestamp (a bare ISO date is that day); null when [ts] is
 * neither.
 */
fun hfLocalDay(ts: String): LocalDate? =
    runCatching { OffsetDateTime.parse(ts).atZoneSameInstant(ZoneId.systemDefault()).toLocalDate() }.getOrNull()
        ?: runCatching { LocalDate.parse(ts) }.getOrNull()
