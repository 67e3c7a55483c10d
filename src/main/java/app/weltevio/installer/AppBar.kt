package app.weltevio.installer

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

/** TopBarContent's title and actions: the tab label, and the bound session or a connect button. */
@Composable
internal fun AppBarTitle(controller: AppController) {
    Text(controller.activeTab.label, fontWeight = FontWeight.SemiBold)
}

@Composable
internal fun AppBarActions(controller: AppController) {
    AppBarSession(controller.boundSession != null, controller.initials, controller.sessionTypeLabel) {
        controller.openConnectSheet()
    }
}

@Composable
private fun AppBarSession(connected: Boolean, initials: String, typeLabel: String, onConnectClick: () -> Unit) {
    if (!connected) {
        TextButton(onClick = onConnectClick) { Text("连接") }
        return
    }
    Row(
        modifier = Modifier.padding(end = 12.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(6.dp),
    ) {
        Text(typeLabel, style = MaterialTheme.typography.labelMedium, color = MaterialTheme.colorScheme.onSurfaceVariant)
        Box(
            Modifier.size(30.dp).clip(CircleShape).background(MaterialTheme.colorScheme.primary),
            contentAlignment = Alignment.Center,
        ) {
            Text(initials, color = MaterialTheme.colorScheme.onPrimary, style = MaterialTheme.typography.labelMedium)
        }
    }
}
