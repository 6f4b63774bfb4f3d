package com.tellato.core

import java.math.BigDecimal

/** Sales tax rates, kept in millipercent (7.25 % is 7250). */
object HFSalesTax {
    /** 7250 gives "7.25", 6000 gives "6". */
    fun formatPercent(mpct: Int): String = BigDecimal.valueOf(mpct.toLong(), 3).stripTrailingZeros().toPlainString()
}
