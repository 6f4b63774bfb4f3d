package com.tellato.desktop.data.model

/** Whole numbers without a decimal point, anything else to one decimal place. */
internal fun trimNum(v: Double): String = if (v == kotlin.math.floor(v)) v.toInt().toString() else "%.1f".format(v)
