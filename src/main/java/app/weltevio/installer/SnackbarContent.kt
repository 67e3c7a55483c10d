/*
 * Shows snackbars queued on the caller-owned SnackbarHostState in the scaffold's snackbar slot.
 */
package app.weltevio.installer

import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.Composable

@Composable
internal fun SnackbarContent(snackbarHostState: SnackbarHostState) {
    SnackbarHost(snackbarHostState)
}
