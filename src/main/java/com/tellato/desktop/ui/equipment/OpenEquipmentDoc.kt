/*
 * Fetches a signed URL for the document's stored path and opens it in the desktop browser.
 */
package com.tellato.desktop.ui.equipment

import com.tellato.core.model.HFEquipmentDoc
import com.tellato.desktop.data.SharedStore
import com.tellato.desktop.data.signedEquipmentDocURL
import java.awt.Desktop
import java.net.URI

internal suspend fun openEquipmentDoc(doc: HFEquipmentDoc) {
    // If no URL comes back, or browsing throws, nothing opens.
    SharedStore.signedEquipmentDocURL(doc.path)?.let { url -> runCatching { Desktop.getDesktop().browse(URI(url)) } }
}
