/*
 * Draws a lazy-list header card that shows the platform account state held by the controller. It
 * also offers a button to log out or to open the login dialog. The icon tint, both text lines and
 * the trailing button each branch on whether controller.platformUser is null. The card keeps no
 * state of its own. The login button does not sign in: it only resets two controller values and
 * then raises the dialog flag.
 */
package app.weltevio.installer

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.AccountCircle
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.FilledTonalButton
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedCard
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp

internal class WorkshopCardItem(
    private val controller: AppController
) {
    @Composable
    operator fun invoke(itemScope: LazyItemScope) {
        // A 4dp gap sits above the card, outside its rounded border.
        Spacer(Modifier.height(4.dp))
        OutlinedCard(
            shape = RoundedCornerShape(16.dp),
            colors = CardDefaults.outlinedCardColors(
                containerColor = MaterialTheme.colorScheme.surface.copy(alpha = 0.9f)
            )
        ) {
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(horizontal = 12.dp, vertical = 8.dp),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(10.dp)
            ) {
                Icon(
                    imageVector = Icons.Rounded.AccountCircle,
                    contentDescription = null,
                    modifier = Modifier.size(28.dp),
                    tint = if (controller.platformUser != null) {
                        MaterialTheme.colorScheme.primary
                    } else {
                        MaterialTheme.colorScheme.onSurfaceVariant
                    }
                )
                // A local copy lets the null checks below smart-cast, so every branch in the
                // column and the button row reads the same value.
                val platformUser = controller.platformUser
                Column(
                    modifier = Modifier.weight(1f)
                ) {
                    Text(
                        text = if (platformUser != null) {
                            buildString {
                                // An empty display name falls back to the username: for example,
                                // displayName "" with username "neo" and uid 42 gives "neo · UID
                                // 42".
                                val name = platformUser.displayName.ifEmpty {
                                    platformUser.username
                                }
                                append(name)
                                append(" · UID ")
                                append(platformUser.uid)
                            }
                        } else {
                            "星枢平台账号 · 未登录"
                        },
                        style = MaterialTheme.typography.labelLarge.copy(fontWeight = FontWeight.SemiBold),
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis
                    )
                    // The second line changes with the login state and explains what sending
                    // reactions needs.
                    Text(
                        text = if (platformUser != null) {
                            "已登录，点击工坊卡片底部角色表情即可表态回应"
                        } else {
                            "登录后可为模组发送游戏角色表情回应"
                        },
                        style = MaterialTheme.typography.labelSmall,
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis
                    )
                }
                // A logged-in user gets a plain text logout button, and anyone else gets a tonal
                // login button.
                if (platformUser != null) {
                    TextButton(onClick = { controller.platformLogout() }) {
                        Text("退出")
                    }
                } else {
                    // Before the dialog flag is raised, the pending reaction is set to null and
                    // the auth error to an empty string. A login started from this card is then
                    // tied to no reaction, and the dialog opens with the error reset.
                    FilledTonalButton(
                        onClick = {
                            controller.setPendingReactionAfterLogin(null)
                            controller.setPlatformAuthError("")
                            controller.setShowPlatformLoginDialog(true)
                        },
                        contentPadding = PaddingValues(horizontal = 12.dp, vertical = 6.dp)
                    ) {
                        Text("登录")
                    }
                }
            }
        }
    }
}
