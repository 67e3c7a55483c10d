/*
 * Renders a Compose panel for connecting this device's own ADB over wireless debugging, either
 * directly by port or after pairing with a code. The panel keeps no state of its own: it reads
 * connection status, the discovered port, the busy flag and three input strings from the
 * AppController, and writes user edits back into that controller. Each button hands its action to
 * a controller method. Both action buttons share the same busy gate, so only one connect or pair
 * request can be started at a time from this screen.
 */
package app.weltevio.installer

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.Button
import androidx.compose.material3.FilledTonalButton
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp

/**
 * Every value shown and every action comes from the controller passed in here.
 */
internal class WelteVioMobileAppContent(
    private val controller: AppController,
) {
    @Composable
    fun Content() {
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .padding(14.dp),
            verticalArrangement = Arrangement.spacedBy(10.dp),
            horizontalAlignment = Alignment.Start,
        ) {
            // ============ 方式一：本机无线调试（推荐，免电脑） ============
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(10.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Text("方式一：本机无线调试（推荐，免电脑）", modifier = Modifier.weight(1f), style = MaterialTheme.typography.titleMedium)
                // Sends the user to system settings, where wireless debugging is switched on and
                // pairing codes are shown.
                OutlinedButton(
                    onClick = { controller.openWirelessSettings() },
                    modifier = Modifier.heightIn(min = 36.dp),
                    contentPadding = PaddingValues(horizontal = 12.dp, vertical = 6.dp),
                ) { Text("开发者选项") }
            }

            // The first matching branch wins: an existing connection beats a discovered port, and
            // otherwise setup instructions are shown. A discovered port of 0 or any value below
            // 1024 falls through to the instructions, while 37000 is shown unless adbConnected is
            // already true.
            val discoveredHint = when {
                controller.adbConnected ->
                    "当前已连接本机无线调试 (${controller.connectedHost})。"
                controller.discoveredConnectPort >= 1024 ->
                    "已自动探测到无线调试端口：${controller.discoveredConnectPort}"
                else ->
                    "打开系统「开发者选项 → 无线调试」开关；若首次在本机使用，请先点系统「使用配对码配对设备」。"
            }
            Text(
                text = discoveredHint,
                color = MaterialTheme.colorScheme.primary,
                style = MaterialTheme.typography.bodySmall,
            )

            // Edits keep only digit characters and then at most 5 of them, so typing "4a55 51x9"
            // stores "45551". Only digits and length are enforced here, so a value such as 99999
            // still passes.
            OutlinedTextField(
                value = controller.connectionPortInput,
                onValueChange = { raw ->
                    controller.connectionPortInput = raw.filter { ch -> ch.isDigit() }.take(5)
                },
                modifier = Modifier.fillMaxWidth(),
                label = { Text("无线调试端口（首次可手填）") },
                keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number),
                singleLine = true,
            )
            // The button is disabled while controller.busy is true, so a tap cannot start a
            // connect while another operation is running.
            Button(
                onClick = { controller.connectLocalAdb() },
                modifier = Modifier.fillMaxWidth(),
                enabled = !controller.busy,
            ) { Text("连接本机 ADB（无线调试）") }

            HorizontalDivider()
            Text("首次配对（已配对过可跳过）", style = MaterialTheme.typography.labelMedium)
            Row(
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.Top,
            ) {
                // The pairing port uses the same digit-only, 5-character filter as the connection
                // port field.
                OutlinedTextField(
                    value = controller.pairingPortInput,
                    onValueChange = { raw -> controller.pairingPortInput = raw.filter { ch -> ch.isDigit() }.take(5) },
                    modifier = Modifier.weight(1f),
                    label = { Text("配对端口") },
                    keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number),
                    singleLine = true,
                )
                // The code keeps at most 6 digits, so pasting "12-34 567" stores "123456".
                OutlinedTextField(
                    value = controller.pairingCodeInput,
                    onValueChange = { raw -> controller.pairingCodeInput = raw.filter { ch -> ch.isDigit() }.take(6) },
                    modifier = Modifier.weight(1f),
                    label = { Text("6 位配对码") },
                    keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number),
                    singleLine = true,
                )
            }
            // This button starts pairing followed by a connect, and it is disabled by the same
            // busy flag as the direct connect button.
            FilledTonalButton(
                onClick = { controller.pairAndConnectLocalAdb() },
                modifier = Modifier.fillMaxWidth(),
                enabled = !controller.busy,
            ) { Text("配对并连接") }
        }
    }
}
