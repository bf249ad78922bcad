package com.seltarix.app.ui.profile

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

import com.seltarix.app.R
import com.seltarix.app.ui.PromotionGlyph
import com.seltarix.app.ui.PromotionSymbol

// Shared, state-free composable lambdas used by the profile screens.
internal object ProfileScreenComposables {
    /**
     * Built once and reused, so recompositions that pass this lambda get the same instance and the
     * caller can skip; the body reads no outside state.
     */
    internal val backArrowIcon: @Composable () -> Unit =
            @Composable {
                // The description is the icon's accessible label, so changing this text changes
                // what screen readers announce and what content-description lookups match.
                Icon(
                    imageVector = Icons.AutoMirrored.Filled.ArrowBack,
                    contentDescription = "返回",
                )
            }

    /**
     * Retry label for a RowScope slot such as a button's content; it takes no arguments and keeps
     * no state.
     */
    internal val loadRetryLabel: @Composable RowScope.() -> Unit =
            @Composable fun RowScope.() {
                Text(
                    "重试"
                )
            }

    /**
     * Forwards the invitation history unchanged, so every caller renders it identically through
     * ProfileInvitations.
     */
    internal val invitationsContent: @Composable (InvitationHistory) -> Unit =
            @Composable { it: InvitationHistory ->
                ProfileInvitations(it)
            }

    /**
     * Like backArrowIcon, this is built once and takes no arguments.
     */
    internal val nicknameLabel: @Composable () -> Unit =
            @Composable {
                Text(
                    "昵称"
                )
            }

    /**
     * Forwards the reward history straight to ProfileRewards and adds no layout of its own.
     */
    internal val rewardsContent: @Composable (RewardHistory) -> Unit =
            @Composable { it: RewardHistory ->
                ProfileRewards(it)
            }

    /**
     * An empty list is still passed through; whatever ProfileMessages does with it decides what
     * shows.
     */
    internal val messagesContent: @Composable (List<ProfileMessage>) -> Unit =
            @Composable { it: List<ProfileMessage> ->
                ProfileMessages(it)
            }

    /**
     * No size or tint is passed, so how the chevron looks is left entirely to ProfileChevron.
     */
    internal val menuRowChevron: @Composable () -> Unit =
            @Composable {
                ProfileChevron()
            }

    /**
     * Unlike menuRowChevron, which only calls ProfileChevron, the 16 dp size and onSurfaceVariant
     * tint are fixed here, so changing them alters every screen that uses this chevron.
     */
    internal val chevronGlyph: @Composable () -> Unit =
            @Composable {
                PromotionGlyph(
                    symbol = PromotionSymbol.Chevron,
                    modifier = Modifier.size(16.dp),
                    tint = MaterialTheme.colorScheme.onSurfaceVariant,
                )
            }

    /**
     * Banner body for a ColumnScope slot; it uses no column-scope modifier itself, so its layout
     * comes from the Row alone.
     */
    internal val mineInviteBanner: @Composable ColumnScope.() -> Unit =
            @Composable fun ColumnScope.() {
                // The weight(1f) column takes the leftover width, so the gift image and chevron
                // keep their fixed sizes and long text wraps instead of pushing them off the row.
                Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(7.dp)) {
                    Column(modifier = Modifier.weight(1f), horizontalAlignment = Alignment.Start, verticalArrangement = Arrangement.Top) {
                        // White text assumes the enclosing card has a dark or coloured background.
                        Text("邀请好友赚佣金", color = Color.White, style = MaterialTheme.typography.titleLarge, fontWeight = FontWeight.Bold)
                        // This line uses bodySmall at the default weight, so it reads as secondary
                        // to the bold title above it.
                        Text("邀请好友，查看活动规则", color = Color.White, style = MaterialTheme.typography.bodySmall)
                    }
                    // The 56 dp gift image and 22 dp circular chevron, plus two 7 dp gaps, take
                    // 56 + 22 + 14 = 92 dp of each row; the text column gets the rest.
                    ProfileImage(R.drawable.gift, Modifier.size(56.dp))
                    // Modifier order matters here. Size comes before background, so the white
                    // circle is exactly 22 dp. No tint is passed, so the glyph keeps
                    // PromotionGlyph's default colour.
                    PromotionGlyph(
                        symbol = PromotionSymbol.Chevron,
                        modifier =
                            Modifier
                                .size(22.dp)
                                .background(color = Color.White, shape = CircleShape),
                    )
                }
            }

    /**
     * Same retry label as loadRetryLabel, kept as its own instance with a separate
     * key.
     */
    internal val cacheSizeRetryLabel: @Composable RowScope.() -> Unit =
            @Composable fun RowScope.() {
                // The text is the same as loadRetryLabel, so editing one label leaves the other
                // unchanged.
                Text(
                    "重试"
                )
            }

    // Renders nothing for the wallet summary.
    internal val noWalletContent: @Composable (WalletSummary) -> Unit =
            @Composable { _: WalletSummary ->
            }
}
