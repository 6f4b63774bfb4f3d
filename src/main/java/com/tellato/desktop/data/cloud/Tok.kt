package com.tellato.desktop.data.cloud

/** A clock-text token: a one-character [kind] tag and the [raw] text it came from. */
internal data class Tok(val kind: Char, val raw: String)
