/*
 * Renders the login dialog's submit button, which sends the entered fields to the controller as
 * either a login or a registration, depending on the selected tab. While authentication is busy,
 * it shows a small spinner.
 */
package app.weltevio.installer

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

@Composable
internal fun PlatformLoginDialogContent(
    controller: AppController,
    modeTab: MutableState<Int>,
    username: MutableState<String>,
    password: MutableState<String>,
    displayName: MutableState<String>,
) {
    // The button is disabled while platformAuthBusy is true, so taps do nothing until the
    // controller sets it false again.
    Button(
        onClick = {
            if (modeTab.value == 0) {
                // Tab 0 means login, which needs only the username and password; any other value,
                // such as 1, registers and also passes the display name.
                controller.platformLogin(username.value, password.value)
            } else {
                controller.platformRegister(
                    username.value,
                    password.value,
                    displayName.value,
                )
            }
        },
        enabled = !controller.platformAuthBusy,
    ) {
        if (controller.platformAuthBusy) {
            CircularProgressIndicator(Modifier.size(16.dp), strokeWidth = 2.dp)
            Spacer(Modifier.width(6.dp))
        }
        Text(if (modeTab.value == 0) "登录" else "注册并登录")
    }
}
