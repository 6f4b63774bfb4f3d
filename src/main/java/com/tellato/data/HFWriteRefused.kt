package com.tellato.data

/** A write that the server took without error but that touched no row: refused for [what]. */
class HFWriteRefused(what: String) : Exception("The server refused the write ($what).")
