/*
 * Shared drawing and layout pieces for the promotion screens: a stroked vector glyph, a
 * pill-shaped action button in three styles, back and copy icon buttons, a titled scrolling page,
 * an avatar disc and a guest sign-in card. PromotionGlyph is the drawing primitive, and the
 * button, avatar and copy icon use it for their symbols. PromotionAction paints its own background
 * behind a transparent OutlinedButton, so a gradient can fill the button shape.
 */
package com.seltarix.app.ui

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.IconButton
import androidx.compose.material3.LocalContentColor
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.StrokeJoin
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.drawscope.scale
import androidx.compose.ui.graphics.vector.PathParser
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.TextUnit
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.seltarix.app.UserGender

/**
 * Strokes [PromotionSymbol.path], drawn in its 24-unit box scaled to the modifier's size.
 */
@Composable
internal fun PromotionGlyph(
    symbol: PromotionSymbol,
    modifier: Modifier = Modifier.size(24.dp),
    tint: Color = LocalContentColor.current,
    contentDescription: String? = null,
) {
    // The path string is parsed once per symbol and parsed again only when the symbol changes.
    val path = remember(symbol) { PathParser().parsePathString(symbol.path).toPath() }
    // Semantics are added only when a description is given; otherwise the glyph stays decorative.
    val described = if (contentDescription == null) modifier else modifier.semantics { this.contentDescription = contentDescription }
    Canvas(described) {
        // The smaller side sets the scale, so a 48 by 24 box draws at 1 unit per pixel, anchored
        // top-left by the zero pivot. The 2-unit stroke scales too, becoming 4 pixels in a 48 by
        // 48 box.
        val unit = size.minDimension / 24f
        scale(unit, unit, pivot = androidx.compose.ui.geometry.Offset.Zero) {
            drawPath(path, tint, style = Stroke(width = 2f, cap = StrokeCap.Round, join = StrokeJoin.Round))
        }
    }
}

/**
 * Background of an enabled Primary action.
 */
val promotionActionGradient: Brush = Brush.linearGradient(listOf(Color(0xFFF6004C), Color(0xFFFF527D)))

/**
 * Background of the guest sign-in card.
 */
val promotionSoftBrush: Brush = Brush.linearGradient(listOf(Color(0xFFFFF1F4), Color(0xFFFFFFFF)))

@Composable
internal fun PromotionAction(
    label: String,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    style: PromotionActionStyle = PromotionActionStyle.Primary,
    icon: PromotionSymbol? = null,
    enabled: Boolean = true,
    fontSize: TextUnit = 16.sp,
    minimumHeight: Dp = 48.dp,
) {
    val scheme = MaterialTheme.colorScheme
    // A radius of half the minimum height makes a pill; a button grown taller than minimumHeight
    // keeps that radius.
    val shape = RoundedCornerShape(minimumHeight / 2)
    val contentColor = when (style) {
        PromotionActionStyle.Primary -> scheme.onPrimary
        else -> scheme.primary
    }
    // Secondary and Outline keep their fill when disabled; only Primary switches from the gradient
    // to outlineVariant.
    val background = when {
        style != PromotionActionStyle.Primary -> Modifier.background(
            if (style == PromotionActionStyle.Secondary) scheme.primaryContainer else scheme.surface, shape,
        )
        enabled -> Modifier.background(promotionActionGradient, shape)
        else -> Modifier.background(scheme.outlineVariant, shape)
    }
    // Clipping before the background keeps the gradient inside the rounded shape, and the
    // transparent container keeps the button from painting over it.
    OutlinedButton(
        onClick = onClick,
        modifier = modifier.heightIn(min = minimumHeight).clip(shape).then(background),
        enabled = enabled,
        shape = shape,
        border = if (style == PromotionActionStyle.Outline) BorderStroke(1.dp, scheme.primary) else null,
        colors = ButtonDefaults.outlinedButtonColors(
            containerColor = Color.Transparent,
            contentColor = contentColor,
            disabledContentColor = scheme.onSurfaceVariant,
        ),
    ) {
        // The icon is sized at 20dp whatever fontSize is.
        if (icon != null) {
            PromotionGlyph(icon, Modifier.size(20.dp))
            Spacer(Modifier.width(6.dp))
        }
        Text(label, fontSize = fontSize, fontWeight = FontWeight.Bold)
    }
}

@Composable
fun PromotionBackButton(onClick: () -> Unit) {
    IconButton(onClick = onClick) {
        // The glyph comes from PromotionStateComposables, which is shared with other state
        // screens.
        PromotionStateComposables.backGlyph()
    }
}

@Composable
fun PromotionCopyIconButton(label: String, onClick: () -> Unit) {
    IconButton(onClick = onClick) {
        // The label becomes the icon's content description, since the button has no visible text.
        PromotionGlyph(PromotionSymbol.Copy, Modifier.size(18.dp), MaterialTheme.colorScheme.primary, label)
    }
}

/**
 * A page with a back button and title over a scrolling column; [avoidKeyboard] keeps the
 * content above the soft keyboard for form pages.
 */
@Composable
internal fun PromotionDetailsPage(
    title: String,
    onBack: () -> Unit,
    avoidKeyboard: Boolean = false,
    content: @Composable ColumnScope.() -> Unit,
) {
    // The IME padding wraps the whole page, so the title row and scroll area both sit above the
    // keyboard.
    Column(
        Modifier
            .fillMaxSize()
            .background(seltarixPageBrush)
            .then(if (avoidKeyboard) Modifier.imePadding() else Modifier),
    ) {
        Row(
            Modifier
                .fillMaxWidth()
                .padding(horizontal = 4.dp, vertical = 4.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            PromotionBackButton(onBack)
            Text(title, fontSize = 18.sp, fontWeight = FontWeight.Bold)
        }
        // weight(1f) gives the scroll area all height below the title row; the padding is applied
        // inside the scroll, so it scrolls with the content.
        Column(
            Modifier
                .fillMaxWidth()
                .weight(1f)
                .verticalScroll(rememberScrollState())
                .padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
            content = content,
        )
    }
}

@Composable
fun UserAvatar(
    enabled: Boolean,
    modifier: Modifier = Modifier,
    gender: UserGender = UserGender.Unknown,
) {
    // A disabled avatar is always outlineVariant, whatever the gender.
    val color = when {
        !enabled -> MaterialTheme.colorScheme.outlineVariant
        gender == UserGender.Male -> Color(0xFF60A5FA)
        gender == UserGender.Female -> Color(0xFFF472B6)
        else -> MaterialTheme.colorScheme.primary
    }
    Box(modifier.background(color, CircleShape), contentAlignment = Alignment.Center) {
        // The person glyph fills the disc minus 12dp on each side, scaled by PromotionGlyph to the
        // smaller side.
        PromotionGlyph(PromotionSymbol.Person, Modifier.fillMaxSize().padding(12.dp), Color.White)
    }
}

@Composable
fun PromotionGuestLoginCard(title: String, subtitle: String, onSignIn: () -> Unit) {
    // Both the whole card and its text button call onSignIn.
    Card(
        modifier = Modifier
            .fillMaxWidth()
            .clickable(onClick = onSignIn),
        colors = CardDefaults.cardColors(containerColor = Color.Transparent),
    ) {
        // The card container is transparent, so this row paints the soft gradient.
        Row(
            Modifier
                .background(promotionSoftBrush)
                .padding(16.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Column(Modifier.weight(1f)) {
                Text(title, fontWeight = FontWeight.Bold, fontSize = 16.sp)
                Text(subtitle, color = MaterialTheme.colorScheme.onSurfaceVariant, fontSize = 13.sp)
            }
            TextButton(onClick = onSignIn) { Text("登录") }
        }
    }
}
