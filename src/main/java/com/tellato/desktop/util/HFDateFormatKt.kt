@file:JvmName("HFDateFormatKt")

package com.tellato.desktop.util

import com.tellato.core.hfLocalDay

/**
 * Render a job/timesheet timestamp as its ISO day in the viewer's LOCAL time
 * zone (via [hfLocalDay]) instead of raw-prefixing `.take(10)`, which reports
 * the UTC day. When the timestamp can't be resolved, falls back to its first
 * 10 characters.
 */
fun hfDay(ts: String): String = hfLocalDay(ts)?.toString() ?: ts.take(10)
