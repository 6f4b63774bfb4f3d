package com.tellato.desktop.ui.schedule

import com.tellato.core.HFHolidays
import com.tellato.desktop.i18n.t
import java.time.LocalDate

/**
 * The localized display label for the federal holiday falling on [date], or null. The label is for
 * DISPLAY only; the date matching stays language-independent in [com.tellato.core.HFHolidays].
 */
fun holidayLabel(date: LocalDate): String? {
    // Null when no holiday falls on the date.
    val h = HFHolidays.holidayOn(date) ?: return null
    // Keys must match those HFHolidays produces; a key with no branch here shows h.name without
    // going through t.
    return when (h.key) {
        "new_years_day" -> t("New Year's Day")
        "mlk_day" -> t("Martin Luther King Jr. Day")
        "presidents_day" -> t("Presidents' Day")
        "memorial_day" -> t("Memorial Day")
        "juneteenth" -> t("Juneteenth")
        "independence_day" -> t("Independence Day")
        "labor_day" -> t("Labor Day")
        "columbus_day" -> t("Columbus Day")
        "veterans_day" -> t("Veterans Day")
        "thanksgiving" -> t("Thanksgiving")
        "christmas_day" -> t("Christmas Day")
        else -> h.name // unknown key: fall back to the holiday's own name
    }
}
