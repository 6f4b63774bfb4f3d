package com.tellato.desktop.ui.maintenance

/**
 * Default `contentType` for lazy `items`: every entry gets no type tag.
 */
private val nullContentType: (Any?) -> Nothing? = { null }
