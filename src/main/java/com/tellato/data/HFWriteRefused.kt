package com.tellato.data

/** A write that the server took without changing anything (its rules refused the row): [what] names it. */
class HFWriteRefused(val what: String) : Exception("The $what wasn't saved: the server refused the change.")
