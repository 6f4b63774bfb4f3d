/*
 * Maps a part's stock state to one of four statuses, each carrying a status color and a translated
 * label.
 */
package com.tellato.desktop.ui.parts

import androidx.compose.ui.graphics.Color
import com.tellato.core.model.HFPartLocation
import com.tellato.desktop.i18n.t
import com.tellato.desktop.ui.theme.HFColors

internal enum class StockStatus(val raw: String, val color: Color) {
    Ok("ok", HFColors.statusGreen),
    Low("low", HFColors.statusYellow),
    Urgent("urgent", HFColors.statusOrange),
    OrderMore("order_more", HFColors.statusOrange);

    val label: String get() = when (this) {
        Ok -> t("In Stock")
        Low -> t("Low")
        Urgent -> t("Urgent")
        OrderMore -> t("Order More")
    }

    companion object {
        fun of(raw: String): StockStatus {
            // Case is ignored, so "LOW" gives Low, and unknown or empty text gives Ok.
            val s = raw.lowercase()
            return entries.firstOrNull { it.raw == s } ?: Ok
        }

        /**
         * A flagged urgent reorder wins over the stored text, even when that text says ok.
         */
        fun of(p: HFPartLocation): StockStatus =
            if (p.needsUrgentReorder) Urgent else of(p.stockStatus)
    }
}
