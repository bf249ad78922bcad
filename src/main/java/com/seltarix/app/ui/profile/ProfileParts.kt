/*
 * Shared Compose pieces for the profile screens, built by nesting the smaller parts inside the
 * larger ones. SummaryMetrics and ProfileMessages draw inside ProfileCard, and ProfileMessages
 * places a ProfileDivider between its entries. ProfileRecord takes a trailing slot that
 * ProfileStatus or ProfileRecordAmount can fill. None of these functions keeps state, so every tap
 * goes straight to the onClick lambda the caller passes in. Chevrons are drawn by
 * ProfileScreenComposables.
 */
package com.seltarix.app.ui.profile

import androidx.annotation.DrawableRes
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import com.seltarix.app.ui.PromotionAction
import com.seltarix.app.ui.promotionActionGradient

/** A pink gradient header card with white content. */
@Composable
internal fun ProfileGradient(modifier: Modifier = Modifier, content: @Composable ColumnScope.() -> Unit) {
    // Modifier order matters here. The caller's modifier comes first, so its size or padding sits
    // outside the gradient. clip comes before background, so the gradient is cut to the rounded
    // corners. padding comes last, so it insets the content inside the painted area instead of
    // around it.
    Column(
        modifier.fillMaxWidth().clip(RoundedCornerShape(16.dp)).background(promotionActionGradient).padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(6.dp),
        content = content,
    )
}

/** A white card whose content is a column. */
@Composable
internal fun ProfileCard(topPadding: Dp = 0.dp, content: @Composable ColumnScope.() -> Unit) {
    // topPadding is applied to the card's own modifier, so it adds a gap above the card rather
    // than inside it. The default 0.dp adds no gap.
    Card(
        Modifier.fillMaxWidth().padding(top = topPadding),
        shape = RoundedCornerShape(16.dp),
        colors = CardDefaults.cardColors(containerColor = Color.White),
    ) {
        // The inner column supplies the 16.dp inset. Because content runs in this ColumnScope,
        // callers can use weight or horizontal alignment on their children.
        Column(Modifier.fillMaxWidth().padding(16.dp), content = content)
    }
}

/** A full-width primary button. */
@Composable
internal fun ProfileButton(text: String, onClick: () -> Unit) {
    // Only the width is set here; text, colours and shape come from PromotionAction.
    PromotionAction(text, onClick, Modifier.fillMaxWidth())
}

/** A tappable row with an icon, a title and a chevron. */
@Composable
internal fun ProfileMenuRow(title: String, icon: ImageVector, onClick: () -> Unit) {
    // clickable comes before padding, so the touch area includes the 12.dp above and below the
    // text, not just the text's height.
    Row(
        Modifier.fillMaxWidth().clickable(onClick = onClick).padding(vertical = 12.dp),
        horizontalArrangement = Arrangement.spacedBy(12.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The icon has a null content description, so accessibility services announce only the
        // title.
        Icon(icon, null, Modifier.size(22.dp), tint = MaterialTheme.colorScheme.primary)
        // weight(1f) gives the title all leftover width, which pushes the chevron to the row's
        // end.
        Text(title, Modifier.weight(1f))
        ProfileScreenComposables.menuRowChevron()
    }
}

/** A card with one equal-width column per metric; a metric with onClick is tappable. */
@Composable
internal fun SummaryMetrics(vararg items: ProfileMetricItem) {
    ProfileCard {
        Row(Modifier.fillMaxWidth()) {
            // Every item gets weight(1f), so three items each take a third of the width. An item
            // with a null onClick adds the empty Modifier, which leaves that column without a
            // click handler. With no items, the card shows an empty row.
            items.forEach { item ->
                Column(
                    Modifier.weight(1f).then(item.onClick?.let { Modifier.clickable(onClick = it) } ?: Modifier),
                    horizontalAlignment = Alignment.CenterHorizontally,
                ) {
                    Text(item.value, fontWeight = FontWeight.Bold, style = MaterialTheme.typography.titleMedium)
                    Text(item.label, color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodySmall)
                }
            }
        }
    }
}

/**
 * A separator in the theme's outlineVariant colour; ProfileMessages places it between entries.
 */
@Composable
internal fun ProfileDivider() {
    HorizontalDivider(color = MaterialTheme.colorScheme.outlineVariant)
}

/** One list entry: title over subtitle, with trailing content at the end. */
@Composable
internal fun ProfileRecord(title: String, subtitle: String, trailing: @Composable () -> Unit) {
    // Only the text column is weighted. The trailing content is measured first at its natural
    // size, and long titles wrap within the width that remains.
    Row(Modifier.fillMaxWidth().padding(vertical = 10.dp), verticalAlignment = Alignment.CenterVertically) {
        Column(Modifier.weight(1f)) {
            Text(title, fontWeight = FontWeight.Medium)
            Text(subtitle, color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodySmall)
        }
        trailing()
    }
}

/** A small status chip: green when positive, orange otherwise. */
@Composable
internal fun ProfileStatus(text: String, positive: Boolean) {
    // positive alone picks the colour. The same colour is used for the text and, at 12% alpha, for
    // the rounded background behind it.
    val color = if (positive) Color(0xFF16A34A) else Color(0xFFEA580C)
    Text(
        text,
        Modifier.clip(RoundedCornerShape(10.dp)).background(color.copy(alpha = 0.12f)).padding(horizontal = 8.dp, vertical = 2.dp),
        color = color,
        style = MaterialTheme.typography.labelSmall,
    )
}

/**
 * Bold text in the theme's primary colour, suited to ProfileRecord's trailing slot.
 */
@Composable
internal fun ProfileRecordAmount(text: String) {
    Text(text, color = MaterialTheme.colorScheme.primary, fontWeight = FontWeight.Bold)
}

@Composable
internal fun ProfileImage(@DrawableRes res: Int, modifier: Modifier) {
    // There is no content description. ContentScale.Fit keeps the whole drawable visible inside
    // the bounds the caller's modifier sets, leaving empty space when the aspect ratios differ.
    Image(painterResource(res), null, modifier, contentScale = ContentScale.Fit)
}

/** The message centre list, or an empty-state text. */
@Composable
internal fun ProfileMessages(messages: List<ProfileMessage>) {
    ProfileCard {
        // An empty list shows only this placeholder. The loop below then draws nothing, so the
        // card is never blank.
        if (messages.isEmpty()) Text("暂无消息")
        messages.forEachIndexed { index, message ->
            if (index > 0) ProfileDivider()
            Column(Modifier.padding(vertical = 10.dp), verticalArrangement = Arrangement.spacedBy(4.dp)) {
                Text(message.title, fontWeight = FontWeight.Bold)
                Text(message.detail, style = MaterialTheme.typography.bodyMedium)
                Text(message.timeLabel, color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodySmall)
            }
        }
    }
}

@Composable
internal fun ProfileChevron() {
    // Lets callers in this package draw the chevron without calling ProfileScreenComposables
    // directly.
    ProfileScreenComposables.chevronGlyph()
}
