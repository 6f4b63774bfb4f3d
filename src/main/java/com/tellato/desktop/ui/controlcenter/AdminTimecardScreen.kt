package com.tellato.desktop.ui.controlcenter

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.unit.dp
import com.tellato.desktop.data.SharedStore
import com.tellato.desktop.i18n.t
import com.tellato.desktop.ui.theme.HFColors
import com.tellato.desktop.ui.time.TimeClockCard
import com.tellato.desktop.ui.time.liveTickLoop
import kotlinx.coroutines.launch

/** CC Admin Timecard: the time clock, and Cancel shift to drop a shift without filing its time. */
@Composable
fun AdminTimecardScreen() {
    val shop by SharedStore.state.collectAsState()
    val shift by SharedStore._activeShift.collectAsState()
    val punchError = remember { mutableStateOf<String?>(null) }
    val liveTick = remember { mutableStateOf(0) }
    LaunchedEffect(Unit) { liveTickLoop(liveTick) }
    val scope = rememberCoroutineScope()
    Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
        TimeClockCard(liveTick.value) {
            if (shift != null) TextButton({ scope.launch { cancelShiftWithError(punchError) } }) { Text(t("Cancel shift")) }
        }
        listOfNotNull(punchError.value, shop.error).forEach { Text(it, color = HFColors.statusRed) }
    }
}
