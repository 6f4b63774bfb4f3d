package com.tellato.desktop.ui.settings

import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.toComposeImageBitmap
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.ui.unit.dp
import com.tellato.core.HFSalesTax
import com.tellato.desktop.data.AuthState
import com.tellato.desktop.data.SharedStore
import com.tellato.desktop.data.ShopState
import com.tellato.desktop.data.ShortcutStore
import com.tellato.desktop.data.cloud.OrgLogoCloud
import com.tellato.desktop.data.saveOrganization
import com.tellato.desktop.i18n.HFLocale
import com.tellato.desktop.i18n.t
import com.tellato.desktop.ui.equipment.Section
import com.tellato.desktop.ui.parts.Chips
import com.tellato.desktop.ui.parts.pickFiles
import com.tellato.desktop.ui.shell.Navigation
import com.tellato.desktop.ui.theme.HFAppearance
import com.tellato.desktop.ui.theme.HFColors
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import java.io.File
import org.jetbrains.skia.Image as SkiaImage

/**
 * The Settings tab: appearance and language, the account's email and password, for an admin the
 * shop's logo, business fields and QuickBooks, then the keyboard shortcuts, each with Change (takes
 * the next key), and Reset to defaults.
 */
@Composable
fun SettingsScreen(auth: AuthState) {
    val bindings by ShortcutStore.bindings.collectAsState()
    val shop by SharedStore.state.collectAsState()
    LazyColumn(verticalArrangement = Arrangement.spacedBy(8.dp)) {
        item { Text(t("Settings"), style = MaterialTheme.typography.headlineSmall) }
        item {
            Section(t("Appearance")) {
                Chips(HFAppearance.Mode.entries, HFAppearance.mode, {
                    when (it) {
                        HFAppearance.Mode.SYSTEM -> t("System")
                        HFAppearance.Mode.LIGHT -> t("Light")
                        HFAppearance.Mode.DARK -> t("Dark")
                    }
                }) { HFAppearance.save(it) }
            }
        }
        item {
            Section(t("Language")) {
                Chips(HFLocale.Language.entries, HFLocale.language, {
                    if (it == HFLocale.Language.SYSTEM) t("System default") else it.endonym
                }) { HFLocale.save(it) }
            }
        }
        item { AccountSection() }
        val orgId = auth.orgId
        if (auth.isAdmin && orgId != null) {
            item { LogoSection(orgId) }
            item { BusinessSection(shop) }
            item { QuickBooksSection(shop) }
        }
        item {
            Row(Modifier.fillMaxWidth().padding(top = 12.dp), verticalAlignment = Alignment.CenterVertically) {
                Text(t("Keyboard shortcuts"), Modifier.weight(1f), style = MaterialTheme.typography.titleMedium)
                TextButton({ Navigation.rebinding = null; ShortcutStore.resetDefaults() }) { Text(t("Reset to defaults")) }
            }
        }
        items(ShortcutStore.Action.entries) { action ->
            val waiting = Navigation.rebinding == action
            Card(Modifier.fillMaxWidth()) {
                Row(Modifier.padding(12.dp), verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(16.dp)) {
                    Text(t(action.label), Modifier.weight(1f))
                    if (waiting) Text(t("Press a letter or digit…"), color = HFColors.statusYellow)
                    else Text(bindings[action]?.label.orEmpty(), color = HFColors.onSurfaceSecondary)
                    OutlinedButton({ Navigation.rebinding = action }) { Text(t("Change")) }
                }
            }
        }
    }
}

/** The signed-in account's email and password, each changed in a small form that opens under it. */
@Composable
private fun AccountSection() {
    val scope = rememberCoroutineScope()
    val email = remember { Form() }
    val pendingEmail = remember { mutableStateOf<String?>(null) }
    val password = remember { Form() }
    val confirm = remember { mutableStateOf("") }
    val changed = remember { mutableStateOf(false) }
    Section(t("Account")) {
        Text(pendingEmail.value ?: SharedStore.user?.email.orEmpty())
        FormRow(email, t("Change email"), t("New email"), email.text.value.isNotBlank()) {
            scope.launch { submitEmailChange(email.text, pendingEmail, email.open, email.error, email.saving) }
        }
        FormRow(password, t("Change password"), t("New password"), password.text.value.isNotEmpty() && password.text.value == confirm.value, confirm) {
            changed.value = false
            scope.launch { submitPasswordChange(password.text, changed, password.open, confirm, password.error, password.saving) }
        }
        if (changed.value) Text(t("Password changed."), color = HFColors.statusGreen)
    }
}

/** The state of one of the account's forms. */
private class Form {
    val open = mutableStateOf(false)
    val text = mutableStateOf("")
    val saving = mutableStateOf(false)
    val error = mutableStateOf<String?>(null)
}

/** [label] opens the form: the field (and [confirm]'s, for a password) with Save, on when [canSave], and Cancel. */
@Composable
private fun FormRow(form: Form, label: String, fieldLabel: String, canSave: Boolean, confirm: MutableState<String>? = null, onSave: () -> Unit) {
    if (!form.open.value) {
        TextButton({ form.open.value = true; form.error.value = null }) { Text(label) }
        return
    }
    val hidden = if (confirm != null) PasswordVisualTransformation() else VisualTransformation.None
    Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.CenterVertically) {
        OutlinedTextField(form.text.value, { form.text.value = it }, Modifier.weight(1f), label = { Text(fieldLabel) }, singleLine = true, visualTransformation = hidden)
        if (confirm != null) {
            OutlinedTextField(
                confirm.value, { confirm.value = it }, Modifier.weight(1f), label = { Text(t("Confirm password")) }, singleLine = true,
                visualTransformation = hidden, isError = confirm.value.isNotEmpty() && confirm.value != form.text.value,
            )
        }
        Button({ form.saving.value = true; form.error.value = null; onSave() }, enabled = canSave && !form.saving.value) { Text(t("Save")) }
        TextButton({ form.open.value = false }) { Text(t("Cancel")) }
    }
    form.error.value?.let { Text(t(it), color = HFColors.statusRed) }
}

/** The shop's logo as the exported PDFs get it; upload a PNG or JPG (shrunk to fit), or remove it. */
@Composable
private fun LogoSection(orgId: String) {
    val scope = rememberCoroutineScope()
    var logo by remember { mutableStateOf<ImageBitmap?>(null) }
    var loads by remember { mutableIntStateOf(0) }
    var busy by remember { mutableStateOf(false) }
    var msg by remember { mutableStateOf<String?>(null) }
    LaunchedEffect(orgId, loads) {
        logo = withContext(Dispatchers.IO) {
            runCatching { SharedStore.cloud.fetchOrgLogoBytes(orgId)?.let { SkiaImage.makeFromEncoded(it).toComposeImageBitmap() } }.getOrNull()
        }
    }
    fun run(action: suspend () -> String?) {
        busy = true
        msg = null
        scope.launch {
            msg = withContext(Dispatchers.IO) { action() }
            busy = false
            loads++
        }
    }
    Section(t("Shop logo")) {
        logo?.let { Image(it, contentDescription = t("Shop logo"), Modifier.height(64.dp)) }
            ?: Text(t("No logo yet."), color = HFColors.onSurfaceMuted)
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            Button({
                pickFiles(t("Shop logo"), listOf("png", "jpg", "jpeg"), false).firstOrNull()?.let { file -> run { uploadLogo(orgId, file) } }
            }, enabled = !busy) { Text(t("Upload PNG or JPG")) }
            OutlinedButton({ run { OrgLogoCloud.remove(orgId) } }, enabled = !busy && logo != null) { Text(t("Remove")) }
        }
        msg?.let { Text(t(it), color = HFColors.statusRed) }
    }
}

/** Prepares the picked file and uploads it; null, or the message to show. */
private suspend fun uploadLogo(orgId: String, file: File): String? {
    val ext = OrgLogoCloud.normalisedExtension(file.name) ?: return "That doesn't look like a PNG or JPG image."
    val (data, error) = OrgLogoCloud.prepare(file.readBytes(), ext)
    return error ?: OrgLogoCloud.upload(orgId, data!!, ext)
}

/** The shop's fields on its organizations row: the name on exported documents and the sales tax. */
@Composable
private fun BusinessSection(shop: ShopState) {
    Section(t("Business")) {
        InlineField(t("Name on exported documents"), shop.exportBusinessName.orEmpty()) { v ->
            SharedStore.saveOrganization { set("export_name", v.trim().ifEmpty { null }) }
        }
        InlineField(t("Sales tax state"), shop.salesTaxState.orEmpty()) { v ->
            SharedStore.saveOrganization { set("sales_tax_state", v.trim().ifEmpty { null }) }
        }
        InlineField(t("Sales tax rate (%)"), shop.salesTaxRateMpct?.let(HFSalesTax::formatPercent).orEmpty()) { v ->
            val mpct = v.trim().ifEmpty { null }?.let { it.toBigDecimalOrNull()?.movePointRight(3)?.toInt() ?: return@InlineField t("Enter the rate as a percent, e.g. 7.25.") }
            SharedStore.saveOrganization { set("sales_tax_rate_mpct", mpct) }
        }
    }
}

/** A value with Edit; editing shows the field with Save, which hands the text to [save] (null when it went through). */
@Composable
private fun InlineField(label: String, value: String, save: suspend (String) -> String?) {
    val scope = rememberCoroutineScope()
    val name = remember(value) { mutableStateOf(value) }
    val editing = remember { mutableStateOf(false) }
    val saving = remember { mutableStateOf(false) }
    val error = remember { mutableStateOf<String?>(null) }
    Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.CenterVertically) {
        if (editing.value) {
            OutlinedTextField(name.value, { name.value = it }, Modifier.weight(1f), label = { Text(label) }, singleLine = true)
            Button({ saving.value = true; error.value = null; scope.launch { saveInlineField(save, name, saving, editing, error) } }, enabled = !saving.value) {
                Text(t("Save"))
            }
            TextButton({ editing.value = false; name.value = value; error.value = null }) { Text(t("Cancel")) }
        } else {
            Column(Modifier.weight(1f)) {
                Text(label, color = HFColors.onSurfaceMuted, style = MaterialTheme.typography.bodySmall)
                Text(value.ifEmpty { t("Not set") })
            }
            TextButton({ editing.value = true }) { Text(t("Edit")) }
        }
    }
    error.value?.let { Text(t(it), color = HFColors.statusRed) }
}

/** The shop's QuickBooks company: connected, not connected or unreachable; Connect, Import customers, Refresh. */
@Composable
private fun QuickBooksSection(shop: ShopState) {
    val scope = rememberCoroutineScope()
    val busy = remember { mutableStateOf(false) }
    val isError = remember { mutableStateOf(false) }
    val msg = remember { mutableStateOf<String?>(null) }
    Section(t("QuickBooks")) {
        val company = shop.quickBooks?.companyName
        Text(
            when {
                company != null -> t("Connected to %s", company)
                shop.quickBooksUnreachable -> t("QuickBooks couldn't be reached.")
                else -> t("Not connected")
            },
            color = if (company != null) HFColors.statusGreen else HFColors.onSurfaceMuted,
        )
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            Button({ busy.value = true; scope.launch { connectQuickBooks(busy, isError, msg) } }, enabled = !busy.value) { Text(t("Connect")) }
            OutlinedButton({ busy.value = true; scope.launch { importQuickBooksCustomers(busy, isError, msg) } }, enabled = !busy.value) {
                Text(t("Import customers"))
            }
            TextButton({ scope.launch { refreshQuickBooks() } }) { Text(t("Refresh")) }
        }
        msg.value?.let { Text(t(it), color = if (isError.value) HFColors.statusRed else HFColors.statusGreen) }
    }
}
