/*
 * Draws a single-line search box bound to a MutableState that the caller owns. Typing writes each
 * new value straight into that state, so any reader of the query sees it on recomposition. A
 * trailing clear button appears only while the query is non-empty.
 */
package app.weltevio.installer

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Close
import androidx.compose.material.icons.rounded.Search
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

internal class WorkshopSearchField(
    private val searchQuery: MutableState<String>
) {
    @Composable
    operator fun invoke(itemScope: LazyItemScope) {
        OutlinedTextField(
            value = searchQuery.value,
            onValueChange = remember {
                {
                    searchQuery.value = it
                }
            },
            modifier = Modifier.fillMaxWidth(),
            placeholder = { Text("搜索模组名称、标签或描述") },
            leadingIcon = { Icon(Icons.Rounded.Search, contentDescription = null) },
            trailingIcon = {
                // The clear button only shows while there is a query
                if (searchQuery.value.isNotEmpty()) {
                    // Setting the query to empty also makes the check above fail on the next
                    // recomposition, so the clear button hides itself.
                    IconButton(onClick = remember { { searchQuery.value = "" } }) {
                        Icon(Icons.Rounded.Close, contentDescription = null)
                    }
                }
            },
            singleLine = true,
            shape = RoundedCornerShape(16.dp)
        )
    }
}
