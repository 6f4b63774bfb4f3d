/*
 * Renders the photo controls for one squawk draft inside a flow row: a button that picks image
 * files and adds them to the draft, then one removable chip per attached photo. Every edit copies
 * the draft held here and writes the copy into the shared drafts list at idx. The shared list is
 * the state that changes. Because each edit starts from the draft passed in, two edits only build
 * on each other if the caller creates this again with the updated entry. While busy is true, both
 * the button and the remove controls are disabled.
 */
package com.tellato.desktop.ui.squawks

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.FlowRowScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Close
import androidx.compose.material.icons.outlined.PhotoCamera
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.tellato.desktop.i18n.t
import com.tellato.desktop.ui.theme.HFColors

// MARK: - Per-Squawk Row

internal class SquawkDialogRows(
    private val idx: Int,
    private val draft: SquawkDraftEntry,
    private val busy: MutableState<Boolean>,
    private val drafts: SnapshotStateList<SquawkDraftEntry>,
) {

    /**
     * Declared as a FlowRowScope extension so it can only be called inside a FlowRow, where each
     * Row it emits becomes its own wrapping item.
     */
    @Composable
    fun FlowRowScope.Content() {
        // Add Photo button
        Row(
            modifier = Modifier
                .clip(RoundedCornerShape(8.dp))
                .background(HFColors.statusBlue.copy(alpha = 0.14f))
                .clickable(enabled = !busy.isBusy()) {
                    // An empty pick leaves the drafts list untouched, so no needless write or
                    // recomposition happens.
                    val picked = pickImageFiles()
                    if (picked.isNotEmpty()) {
                        // Keeps the first entry per absolute path, with existing photos first. For
                        // example, [a.jpg] plus a pick of [a.jpg, b.jpg] gives [a.jpg, b.jpg].
                        drafts[idx] = draft.copy(photos = (draft.photos + picked).distinctBy { it.absolutePath })
                    }
                }
                .padding(horizontal = 10.dp, vertical = 5.dp),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // A null content description is used because the text label beside the icon already
            // names the action.
            Icon(Icons.Outlined.PhotoCamera, null, Modifier.size(12.dp), tint = HFColors.statusBlue)
            Spacer(Modifier.width(4.dp))
            Text(t("Add Photo"), color = HFColors.statusBlue, fontSize = 13.sp, fontWeight = FontWeight.Bold)
        }

        // Photo chips
        draft.photos.forEach { photo ->
            Row(
                modifier = Modifier
                    .clip(RoundedCornerShape(8.dp))
                    .background(HFColors.onSurface.copy(alpha = 0.06f))
                    .border(1.dp, HFColors.outlineSubtle, RoundedCornerShape(8.dp))
                    .padding(start = 8.dp, end = 4.dp, top = 3.dp, bottom = 3.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // A single line keeps every chip the same height, so a long file name is clipped
                // rather than wrapping.
                Text(photo.name, color = HFColors.onSurface, fontSize = 12.sp, maxLines = 1)
                Spacer(Modifier.width(4.dp))
                Box(
                    modifier = Modifier.size(18.dp).clip(CircleShape).clickable(enabled = !busy.isBusy()) {
                        // Drops every element equal to this photo by equals, not by path.
                        drafts[idx] = draft.copy(photos = draft.photos.filterNot { it == photo })
                    },
                    contentAlignment = Alignment.Center,
                ) {
                    // This icon carries the description because it is the only content of its
                    // clickable box.
                    Icon(Icons.Outlined.Close, t("Remove"), Modifier.size(11.dp), tint = HFColors.onSurfaceMuted)
                }
            }
        }
    }
}

/**
 * The value is read during composition, so any change to busy recomposes the enabled flags.
 */
private fun androidx.compose.runtime.MutableState<Boolean>.isBusy(): Boolean = this.value
