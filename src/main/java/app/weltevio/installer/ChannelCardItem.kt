/*
 * Wraps one channel's content in an outlined card with a large shape, for use as an item in a lazy
 * list; all three arguments go unchanged to ChannelCardContent.
 */
package app.weltevio.installer

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedCard
import androidx.compose.runtime.Composable

@Composable
internal fun LazyItemScope.ChannelCardItem(
    channel: ChannelEntry,
    controller: AppController,
    coreState: String,
) {
    OutlinedCard(
        shape = MaterialTheme.shapes.large,
        colors =
            CardDefaults.outlinedCardColors(
                containerColor = MaterialTheme.colorScheme.surface.copy(alpha = 0.94f),
            ),
    ) {
        ChannelCardContent(
            channel = channel,
            controller = controller,
            coreState = coreState,
        )
    }
}
