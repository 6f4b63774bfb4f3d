/*
 * Turns a fixed list of time-off requests into a function from a day to requests.
 */
package com.tellato.desktop.ui.schedule

import com.tellato.core.model.HFTimeOffRequest
import java.time.LocalDate

internal class TimeOffOnFilter(private val timeOffRequests: List<HFTimeOffRequest>) :
    (LocalDate) -> List<HFTimeOffRequest> {
    /**
     * Each call delegates to timeOffOn over the full list.
     */
    override fun invoke(day: LocalDate): List<HFTimeOffRequest> = timeOffOn(timeOffRequests, day)
}
