/*
 * Tags free text with airframe system names by lowercasing it once and testing every phrase in the
 * fixed tag-to-phrase list as a plain substring. A tag is reported when any one of its phrases
 * occurs, and the output follows the list's order, not where matches fall in the text. One text
 * can yield several overlapping tags: "landing gear strut" gives both "landing gear" and "strut".
 * The object holds only the constant list and no mutable state, so calls need no particular order.
 */
package com.tellato.desktop.data.cloud

/**
 * Heuristic system-keyword extractor.
 *
 * Scans free text against an airframe-system dictionary and returns
 * the canonical system names found.
 */
object SystemTagExtractor {

    /**
     * Canonical tag → list of match strings (lowercased, matched
     * case-insensitively).
     */
    private val DICTIONARY: List<Pair<String, List<String>>> = listOf(
        "air conditioning"     to listOf("air conditioning", "air conditioner"),
        "autopilot"            to listOf("autopilot", "auto pilot", "auto flight"),
        "battery"              to listOf("battery installation", "main battery", "aux battery", "battery bay"),
        "beacon"               to listOf("beacon light", "ground beacon"),
        "bleed air"            to listOf("bleed air", "bleed valve"),
        "brake"                to listOf("brake assembly", "brake pedal", "wheel brake"),
        "cabin door"           to listOf("cabin door", "upper cabin door", "lower cabin door"),
        "cabin pressure"       to listOf("cabin pressurization", "cabin pressure"),
        "cockpit blower"       to listOf("cockpit blower"),
        "crew oxygen mask"     to listOf("crew mask", "crew oxygen mask"),
        "door seal"            to listOf("door seal", "cabin door seal"),
        "electrical bonding"   to listOf("electrical bonding"),
        "electrical harness"   to listOf("electrical harness"),
        "elevator"             to listOf("elevator assembly", "elevator trim"),
        "elt"                  to listOf("emergency locator transmitter", " elt "),
        "engine inlet"         to listOf("engine inlet", "engine air inlet"),
        "engine mount"         to listOf("engine mount", "engine cradle"),
        "engine oil"           to listOf("engine oil"),
        "exhaust"              to listOf("exhaust stack", "exhaust duct", "exhaust drain"),
        "fire extinguisher"    to listOf("fire extinguisher"),
        "firewall"             to listOf("firewall"),
        "flap"                 to listOf("flap track", "inboard flap", "outboard flap"),
        "fuel filter"          to listOf("fuel filter", "low pressure fuel filter"),
        "fuel flow"            to listOf("fuel flow transmitter", "fuel flow meter"),
        "fuel pump"            to listOf("fuel pump"),
        "fuel tank"            to listOf("fuel tank", "wing tank", "collector tank", "auxiliary tank"),
        "fuselage"             to listOf("fuselage skin", "fuselage drain"),
        "hydraulic filter"     to listOf("hydraulic filter", "hydraulic bleed line"),
        "hydraulic line"       to listOf("hydraulic line", "hydraulic pressurization"),
        "inertial separator"   to listOf("inertial separator"),
        "landing gear"         to listOf("landing gear", "main landing gear", "nose landing gear", "mlg ", "nlg "),
        "landing light"        to listOf("landing light", "landing and taxi"),
        "nacelle"              to listOf("nacelle panel", "nacelle vent"),
        "nav lights"           to listOf("nav lights", "navigation lights", "position light"),
        "oxygen cylinder"      to listOf("oxygen cylinder", "portable oxygen"),
        "pitot static"         to listOf("pitot static", "pitot/static", "pitot-static"),
        "propeller"            to listOf("propeller blade", "propeller governor", "propeller shaft"),
        "recognition light"    to listOf("recognition light"),
        "rudder"               to listOf("rudder assembly", "rudder trim"),
        "seat"                 to listOf("flight compartment seat", "passenger seat", "seat belt"),
        "smoke goggles"        to listOf("smoke goggles"),
        "stabilizer"           to listOf("horizontal stabilizer", "vertical stabilizer"),
        "stall warning"        to listOf("stall warning"),
        "starter generator"    to listOf("starter generator", "starter/generator"),
        "steering"             to listOf("nose wheel steering", "steering actuator", "steering manifold"),
        "strobe"               to listOf("strobe light", "anti-collision strobe"),
        "strut"                to listOf("landing gear strut", "nose gear strut", "main gear strut"),
        "synchrophaser"        to listOf("synchrophaser", "syncrophaser"),
        "tire"                 to listOf("tire pressure", "tire wear"),
        "trim tab"             to listOf("trim tab", "aileron trim", "rudder trim tab"),
        "turbine"              to listOf("power turbine", "compressor turbine"),
        "wheel"                to listOf("main wheel", "nose wheel", "wheel bearing"),
        "windshield"           to listOf("windshield", "wind shield"),
        "wing"                 to listOf("main wing", "forward wing", "wing leading edge"),
    )

    /** Returns canonical system tags found in [text], in insertion order. */
    fun tags(text: String): List<String> {
        // Blank input returns an empty list right away. A whitespace-only string could not contain
        // any phrase anyway, so this only skips the scan.
        if (text.isBlank()) return emptyList()
        // All dictionary phrases are lowercase, so lowercasing the text makes the match
        // case-insensitive. Kotlin's lowercase() uses the root locale, so the result does not
        // depend on the machine's language settings.
        val lower = text.lowercase()
        // The set keeps first-added order, which is the dictionary's order, and stores each tag
        // only once even if it appears more than once in the list.
        val out = LinkedHashSet<String>()
        // The scan is tag by tag over the whole dictionary, so cost grows with the number of
        // phrases times the text length.
        for ((tag, patterns) in DICTIONARY) {
            // This is a raw substring test, not a word match. "firewall" is found inside longer
            // words, and padded phrases such as " elt " or "mlg " need the surrounding spaces. So
            // "elt." or "mlg" at the very end of the text does not match. any() stops at the first
            // phrase that hits.
            if (patterns.any { lower.contains(it) }) {
                // When several phrases for one tag match, the tag is still added once, because the
                // check is per tag and not per phrase.
                out.add(tag)
            }
        }
        // The ordered set is copied to a plain List. For example, "Replaced Wheel Bearing and
        // brake pedal" returns ["brake", "wheel"], following the dictionary's order.
        return out.toList()
    }
}
