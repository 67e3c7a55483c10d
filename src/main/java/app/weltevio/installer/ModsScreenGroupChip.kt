/*
 * Renders one selectable filter chip per group string in a lazy list. Each chip reads and writes a
 * selected-group state shared by all chips, so clicking one chip selects its group and deselects
 * the rest.
 */
package app.weltevio.installer

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember

internal class ModsScreenGroupChip(
    private val items: List<Any>,
    private val selectedGroupState: MutableState<String?>,
) {
    @Composable
    fun Item(scope: LazyItemScope, index: Int) {
        // Assumes items[index] is a String; any other element throws ClassCastException here.
        val group = items[index] as String
        val selected = selectedGroupState.value == group
        // Keyed on group, so the same click lambda is reused across recompositions.
        val click = remember(group) {
            { selectedGroupState.value = group }
        }
        FilterChip(
            selected = selected,
            onClick = click,
            label = { Text(group) },
        )
    }
}
