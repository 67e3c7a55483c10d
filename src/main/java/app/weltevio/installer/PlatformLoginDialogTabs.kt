/*
 * Draws the login and register tabs, which write 0 or 1 into the shared modeTab state that
 * PlatformLoginDialogContent reads.
 */
package app.weltevio.installer

import androidx.compose.material3.Tab
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

@Composable
internal fun PlatformLoginDialogTabs(modeTab: MutableState<Int>) {
    Tab(selected = modeTab.value == 0, onClick = { modeTab.value = 0 }, text = { Text("登录") })
    Tab(selected = modeTab.value == 1, onClick = { modeTab.value = 1 }, text = { Text("注册") })
}
