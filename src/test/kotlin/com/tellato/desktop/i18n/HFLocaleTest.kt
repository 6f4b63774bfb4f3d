/*
 * Switches HFLocale to Spanish and checks that t translates, fills format arguments, and formats
 * unknown keys in English. The previous language is restored at the end.
 */
package com.tellato.desktop.i18n

import kotlin.test.Test
import kotlin.test.assertEquals

class HFLocaleTest {
    @Test
    fun spanishTranslatesAndFormatsAndFallsBackToEnglish() {
        HFLocale.load()
        val before = HFLocale.language
        // The finally block puts back the language read before the switch, even when an assertion
        // fails.
        try {
            HFLocale.save(HFLocale.Language.ES)
            assertEquals("Cancelar", t("Cancel"))
            assertEquals("¿Borrar 2 solicitudes?", t("Delete %d requests?", 2))
            // A key with no translation is still formatted, with 7 filling %s.
            assertEquals("Not a key 7", t("Not a key %s", 7))
        } finally {
            HFLocale.save(before)
        }
    }
}
