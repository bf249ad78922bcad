/*
 * Renders the promotion home flow: a switch on the phase picks one of four screens from a
 * PromotionUiState, and the home screen is a scrolling column of hero banner, optional sign-in
 * card, input card, feature strip and usage guide over a decorative wave. The input text and phase
 * come in from the caller, and user actions go back out through callbacks. Locally the code clears
 * focus, checks for blank input and reads the clipboard in a coroutine. Several sections read
 * their width through BoxWithConstraints and call fitsSingleRow to choose a side-by-side or a
 * stacked layout, and some shared composable lambdas are kept as values in
 * PromotionHomeScreenComposables.
 */
package com.seltarix.app.ui

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.consumeWindowInsets
import androidx.compose.foundation.layout.defaultMinSize
import androidx.compose.foundation.layout.displayCutout
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.systemBars
import androidx.compose.foundation.layout.union
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.IconButton
import androidx.compose.material3.LocalTextStyle
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.drawWithCache
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.focus.FocusManager
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.graphics.drawscope.withTransform
import androidx.compose.ui.graphics.vector.PathParser
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.Clipboard
import androidx.compose.ui.platform.LocalClipboard
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.LineHeightStyle
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.seltarix.app.R
import com.seltarix.app.promotion.PromotionFailure
import com.seltarix.app.promotion.PromotionPhase
import com.seltarix.app.promotion.PromotionUiState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Each Triple is (glyph, title, subtitle), and the list order is the display order in
 * featureListLambda. With three entries, the list draws two dividers in either layout.
 */
private val promotionFeatures: List<Triple<PromotionSymbol, String, String>> = listOf(
    Triple(PromotionSymbol.Zap, "智能解析", "自动识别商品"),
    Triple(PromotionSymbol.Link, "快速转链", "生成推广链接"),
    Triple(PromotionSymbol.Coins, "佣金预估", "提前查看收益")
)

/**
 * Routes each phase to its screen. onReset serves both as the cancel action while loading and as
 * the retry action after a failure, and onOpenGuide doubles as the manual fallback on the failure
 * screen.
 */
@Composable
internal fun PromotionHomeFlow(
    state: PromotionUiState,
    onInputChange: (String) -> Unit,
    onResolve: () -> Unit,
    onReset: () -> Unit,
    onOpenMessages: () -> Unit,
    onOpenGuide: () -> Unit,
    onOpenSignIn: (() -> Unit)?,
) {
    // Binding phase lets the smart-cast branches read reason, message and promotion without
    // casting again.
    when (val phase = state.phase) {
        // This branch is checked before `is PromotionPhase.Failed`. A Failed value equal to
        // Failed(PromotionFailure.EMPTY) therefore returns to the home screen with the input
        // intact. Every other Failed value reaches the failure screen.
        PromotionPhase.Idle,
        PromotionPhase.Failed(PromotionFailure.EMPTY) -> PromotionHomeScreen(
            input = state.input,
            onInputChange = onInputChange,
            onResolve = onResolve,
            onOpenMessages = onOpenMessages,
            onOpenGuide = onOpenGuide,
            onOpenSignIn = onOpenSignIn,
        )
        PromotionPhase.Loading -> PromotionLoadingScreen(onReset = onReset)
        is PromotionPhase.Failed -> PromotionFailureScreen(
            reason = phase.reason,
            message = phase.message,
            onRetry = onReset,
            onManual = onOpenGuide,
        )
        is PromotionPhase.Resolved -> PromotionResultScreen(
            result = phase.promotion,
            onReset = onReset,
        )
    }
}

/**
 * Gathers the ambient objects the content needs (feedback, clipboard, focus manager, a coroutine
 * scope) and the top safe-area height, then passes them into the content as plain parameters.
 */
@Composable
private fun PromotionHomeScreen(
    input: String,
    onInputChange: (String) -> Unit,
    onResolve: () -> Unit,
    onOpenMessages: () -> Unit,
    onOpenGuide: () -> Unit,
    onOpenSignIn: (() -> Unit)?,
) {
    val feedback = LocalSeltarixFeedback.current
    val clipboard = LocalClipboard.current
    val focusManager = LocalFocusManager.current
    val scope = rememberCoroutineScope()
    // The union covers both the system bars and a display cutout, so the top height is the larger
    // of the two.
    val safeArea = WindowInsets.systemBars.union(WindowInsets.displayCutout)
    val density = LocalDensity.current
    // getTop returns pixels, so it is converted to Dp under the same density. On a 2.75x screen
    // with a 66px status bar, this gives 24dp.
    val topSafeHeight = with(density) { safeArea.getTop(density).toDp() }

    // The transparent container lets whatever is drawn behind the Scaffold show through. The
    // Scaffold padding is passed on as insets.
    Scaffold(
        containerColor = Color.Transparent,
    ) { padding ->
        PromotionHomeScreenContent(topSafeHeight, onOpenMessages, onOpenSignIn, input, onInputChange, focusManager, feedback, onResolve, scope, clipboard, onOpenGuide, padding)
    }
}

// Lays out the hero, the guest sign-in card, the input card, the features and
// the guide inside a scrolling column over a bottom wave.
@Composable
private fun PromotionHomeScreenContent(
    statusHeight: Dp,
    onOpenMessages: () -> Unit,
    onOpenSignIn: (() -> Unit)?,
    input: String,
    onInputChange: (String) -> Unit,
    focusManager: FocusManager,
    feedback: SeltarixFeedback,
    onResolve: () -> Unit,
    scope: CoroutineScope,
    clipboard: Clipboard,
    onOpenGuide: () -> Unit,
    insets: PaddingValues
) {
    // The Scaffold insets are applied as padding and also consumed. This stops the following
    // imePadding from adding the same bottom inset a second time when the keyboard opens.
    Box(
        modifier = Modifier
            .fillMaxSize()
            .padding(insets)
            .consumeWindowInsets(insets)
            .imePadding()
    ) {
        // The wave is declared before the scrolling column, so the column draws over it. It is
        // pinned to the bottom of the Box, not to the end of the content.
        HomeWave(
            modifier = Modifier
                .align(Alignment.BottomCenter)
                .fillMaxWidth()
                .height(45.dp)
        )
        Column(
            modifier = Modifier
                .fillMaxSize()
                .verticalScroll(rememberScrollState()),
            // Negative spacing lets the content below overlap the hero.
            verticalArrangement = Arrangement.spacedBy((-13).dp)
        ) {
            PromotionHero(statusHeight, onOpenMessages)
            Column(
                modifier = Modifier.padding(start = 7.dp, end = 7.dp, bottom = 12.dp),
                verticalArrangement = Arrangement.spacedBy(12.dp)
            ) {
                // The guest card exists only when a sign-in callback is given. A null callback
                // means no card and no gap for it.
                if (onOpenSignIn != null) {
                    PromotionGuestLoginCard(
                        stringResource(R.string.brand_welcome, stringResource(R.string.app_name)),
                        "\u767b\u5f55\u540e\u5373\u53ef\u83b7\u53d6\u4e13\u5c5e\u63a8\u5e7f\u94fe\u63a5",
                        onSignIn = onOpenSignIn
                    )
                }
                // The resolve wrapper clears focus first, so the keyboard closes whichever branch
                // runs next.
                PromotionInputCard(
                    input = input,
                    onInputChange = onInputChange,
                    onResolve = {
                        focusManager.clearFocus()
                        if (input.isBlank()) {
                            // Blank input, including whitespace only, is stopped here with an
                            // error and never reaches onResolve.
                            feedback.error("\u8bf7\u5148\u7c98\u8d34\u5546\u54c1\u5206\u4eab\u5185\u5bb9")
                        } else {
                            onResolve()
                        }
                    },
                    onPaste = {
                        scope.launch {
                            // Only the first clip item is read, and the itemCount check avoids
                            // calling getItemAt on an empty clip. Each null step collapses the
                            // result to null.
                            val text = clipboard.getClipEntry()
                                ?.clipData
                                ?.takeIf { it.itemCount > 0 }
                                ?.getItemAt(0)
                                ?.text
                                ?.toString()
                            // A missing clip, non-text content and whitespace-only text all lead
                            // to the same error.
                            if (text.isNullOrBlank()) {
                                feedback.error("\u526a\u8d34\u677f\u4e3a\u7a7a")
                            } else {
                                // The pasted text replaces the whole input; it is not appended to
                                // what is already there.
                                onInputChange(text)
                            }
                        }
                    },
                    onClear = { onInputChange("") }
                )
                PromotionFeatures()
                PromotionGuide(onOpenGuide)
            }
        }
    }
}

/**
 * Draws two translucent wave bands filling the given modifier. The paths are parsed once per
 * composition entry, and scaling is done at draw time.
 */
@Composable
private fun HomeWave(modifier: Modifier) {
    val top = remember {
        // remember keeps the parsed Path across recompositions, so the string is parsed only once.
        PathParser().parsePathString("M0 13Q60 -5 115 10T230 15T390 9V45H0Z").toPath()
    }
    val bottom = remember {
        PathParser().parsePathString("M0 24Q80 4 155 23T390 20V45H0Z").toPath()
    }
    Canvas(modifier) {
        // The wave paths are laid out in a 390x45 box and stretched to the canvas.
        val sx = size.width / 390f
        // Width and height scale on their own, so the wave stretches without keeping its aspect
        // ratio. For example, 1080px by 124px gives sx ≈ 2.77 and sy ≈ 2.76.
        val sy = size.height / 45f
        withTransform({ scale(sx, sy, Offset.Zero) }) {
            // The top band is drawn first, and the bottom band is painted over it where they
            // overlap. Both use 0.65 alpha, so the overlap blends.
            drawPath(top, Color(0xFFFCE3ED), alpha = 0.65f)
            drawPath(bottom, Color(0xFFFFF1F5), alpha = 0.65f)
        }
    }
}

/**
 * Lays out the hero as art at bottom-end, copy on the left and a message button at top-end. Sizes
 * are derived from the overall hero height minus the status height passed in.
 */
@Composable
private fun PromotionHero(statusHeight: Dp, onOpenMessages: () -> Unit) {
    // The hero height includes the status area, but this hero sits below it, so only the rest is
    // used. For example, a hero height of 160dp with a 24dp status area gives 136dp. The value is
    // clamped at zero if the status area is taller.
    val contentHeight = (seltarixHomeHeroHeight - statusHeight).coerceAtLeast(0.dp)
    val heroModifier = Modifier
        .fillMaxWidth()
        .heightIn(min = contentHeight)
        .drawWithCache {
            // drawWithCache rebuilds the brush only when size or captured values change, not on
            // every frame.
            val yPx = statusHeight.toPx()
            // The brush gets the full hero height and the status height in pixels, not the
            // measured size.height of this shorter box.
            val brush = seltarixHeroBrush(size.width, seltarixHomeHeroHeight.toPx(), yPx)
            onDrawBehind { drawRect(brush) }
        }
    BoxWithConstraints(heroModifier) {
        // A font scale below 1 is ignored, so copyWidth never shrinks below 156dp.
        val fontScale = LocalDensity.current.fontScale.coerceAtLeast(1f)
        // This is the width reserved for the text. At fontScale 1.3, it becomes 202.8dp.
        val copyWidth = 156.dp * fontScale
        // The art gets the width left after 32dp of margins and the copy. For example, 390 - 32 -
        // 156 = 202 clamps to 153dp, while 360dp at fontScale 1.3 gives 125.2dp.
        val artWidth = (maxWidth - 32.dp - copyWidth).coerceIn(64.dp, 153.dp)
        val artRatio = 153f / 110f
        // Height follows the 153:110 ratio but may not exceed the content height minus the 9dp
        // bottom padding. For example, width 153 gives 110, and with contentHeight 100 it caps at
        // 91.
        val artHeight = (artWidth / artRatio).coerceAtMost((contentHeight - 9.dp).coerceAtLeast(0.dp))
        // Width is recomputed from the possibly capped height, so the image keeps its ratio. For
        // example, 91dp high gives about 126.6dp wide.
        val actualArtWidth = artHeight * artRatio
        // The art is placed first, so the copy and the message button draw above it.
        HeroArt(Modifier.align(Alignment.BottomEnd).padding(bottom = 9.dp).size(actualArtWidth, artHeight))
        // The end padding keeps the copy clear of the art, with at least 72dp. The top padding of
        // 48dp minus the status height keeps the text at a fixed offset from the screen top, never
        // less than 8dp. For example, a 24dp status height gives 24dp.
        HeroCopy(
            Modifier.fillMaxWidth().padding(
                start = 24.dp,
                top = (48.dp - statusHeight).coerceAtLeast(8.dp),
                end = (actualArtWidth + 8.dp).coerceAtLeast(72.dp),
                bottom = 26.dp,
            ),
        )
        // Declared last so the button sits above the art and copy and receives touches there. Its
        // top padding of 38dp minus the status height is clamped at zero.
        HeroMessages(
            onOpenMessages = onOpenMessages,
            modifier = Modifier.align(Alignment.TopEnd).padding(top = (38.dp - statusHeight).coerceAtLeast(0.dp), end = 11.dp),
        )
    }
}

/**
 * Two white lines of hero text: the app name and a tagline.
 */
@Composable
private fun HeroCopy(modifier: Modifier) {
    // Center alignment with Trim.None keeps the extra line height split evenly above and below the
    // first and last lines, so the 45sp and 21sp line heights take their full space.
    val heroTextStyle =
        LocalTextStyle.current.copy(
            lineHeightStyle =
                LineHeightStyle(
                    alignment = LineHeightStyle.Alignment.Center,
                    trim = LineHeightStyle.Trim.None,
                ),
        )
    Column(
        modifier = modifier,
        verticalArrangement = Arrangement.spacedBy(5.dp),
        horizontalAlignment = Alignment.Start,
    ) {
        Text(
            text = stringResource(R.string.app_name),
            color = Color.White,
            fontSize = 32.sp,
            lineHeight = 45.sp,
            fontWeight = FontWeight.Black,
            letterSpacing = 1.sp,
            style = heroTextStyle,
        )
        Text(
            text = "分享好物，轻松赚佣金",
            color = Color.White,
            fontSize = 15.sp,
            lineHeight = 21.sp,
            fontWeight = FontWeight.Bold,
            letterSpacing = 0.sp,
            style = heroTextStyle,
        )
    }
}

/**
 * Crop fills the whole size computed by PromotionHero; the image is trimmed rather than
 * letterboxed.
 */
@Composable
private fun HeroArt(modifier: Modifier) {
    Image(
        painter = painterResource(R.drawable.h01_hero_art),
        contentDescription = null,
        modifier = modifier,
        contentScale = ContentScale.Crop,
    )
}

/**
 * The 48dp size gives the bell a standard touch target. The icon comes from the shared
 * bellGlyphLambda, which carries the content description.
 */
@Composable
private fun HeroMessages(
    onOpenMessages: () -> Unit,
    modifier: Modifier = Modifier,
) {
    IconButton(
        onClick = onOpenMessages,
        modifier = modifier.size(48.dp),
    ) {
        PromotionHomeScreenComposables.bellGlyphLambda()
    }
}

// Share-text field with a paste action, followed by the resolve and clear actions: side by side
// when they fit the available width, stacked otherwise.
@Composable
private fun PromotionInputCard(input: String, onInputChange: (String) -> Unit, onResolve: () -> Unit, onPaste: () -> Unit, onClear: () -> Unit) {
    // This 14dp shape is for the inner field only. The card itself uses the theme's large shape.
    val shape = RoundedCornerShape(14.dp)
    // The modifier order matters. The shadow is declared before the background so it draws behind
    // it, with clip = false so it is not cut off. Padding comes after the background so the fill
    // covers the padded area.
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .shadow(3.dp, MaterialTheme.shapes.large, clip = false, spotColor = Color(0x55AD3260))
            .background(MaterialTheme.colorScheme.surface, MaterialTheme.shapes.large)
            .padding(start = 12.dp, top = 16.dp, end = 12.dp, bottom = 12.dp),
        verticalArrangement = Arrangement.spacedBy(14.dp),
    ) {
        PromotionInputHeading()
        // Top alignment keeps the glyph and the paste button level with the first text line as the
        // field grows from three to five lines.
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .heightIn(min = 108.dp)
                .background(Color(0xFFF1F2F7), shape)
                .border(1.dp, Color(0xFFD9DCE7), shape)
                .padding(start = 11.dp, end = 3.dp),
            verticalAlignment = Alignment.Top,
        ) {
            PromotionGlyph(PromotionSymbol.Order, Modifier.padding(top = 13.dp, end = 7.dp).size(22.dp), Color(0xFF42454E))
            // weight(1f) lets the field take the width left between the glyph and the paste
            // button. It shows 3 to 5 lines, and longer text scrolls inside the field.
            BasicTextField(
                value = input,
                onValueChange = onInputChange,
                modifier = Modifier
                    .weight(1f)
                    .padding(vertical = 12.dp)
                    .semantics { contentDescription = "商品分享内容" },
                maxLines = 5,
                minLines = 3,
                textStyle = MaterialTheme.typography.bodyMedium.copy(color = MaterialTheme.colorScheme.onSurface, fontSize = 13.sp, fontWeight = FontWeight.SemiBold, lineHeight = 22.sp),
                cursorBrush = SolidColor(MaterialTheme.colorScheme.primary),
                decorationBox = { inner ->
                    Box(contentAlignment = Alignment.TopStart) {
                        // The placeholder is drawn only while the input is exactly empty;
                        // whitespace hides it. It is drawn before inner() so the cursor and any
                        // text sit on top.
                        if (input.isEmpty()) Text("粘贴商品分享文案、商品链接或分享口令", style = MaterialTheme.typography.bodyMedium.copy(color = MaterialTheme.colorScheme.onSurfaceVariant, fontSize = 13.sp, fontWeight = FontWeight.SemiBold, lineHeight = 22.sp))
                        inner()
                    }
                },
            )
            TextButton(onClick = onPaste) { Text("粘贴", color = Color(0xFF28AE3F), style = MaterialTheme.typography.bodyMedium.copy(fontSize = 13.sp, fontWeight = FontWeight.SemiBold)) }
        }
        BoxWithConstraints(modifier = Modifier.fillMaxWidth()) {
            // Each button is held as a lambda that takes a modifier, so both layouts below share
            // one definition and differ only in sizing.
            val resolveButton = @Composable { buttonModifier: Modifier ->
                PromotionAction(
                    label = "一键解析",
                    onClick = onResolve,
                    modifier = buttonModifier,
                    icon = PromotionSymbol.Link,
                    fontSize = 18.sp,
                )
            }
            val clearButton = @Composable { buttonModifier: Modifier ->
                PromotionAction(
                    label = "清空",
                    onClick = onClear,
                    modifier = buttonModifier,
                    style = PromotionActionStyle.Secondary,
                    fontSize = 17.sp,
                )
            }
            // fitsSingleRow takes the measured width, a 232dp minimum and the font scale to choose
            // between the two layouts.
            if (fitsSingleRow(maxWidth, minimumWidth = 232.dp, fontScale = LocalDensity.current.fontScale)) {
                Row(modifier = Modifier, horizontalArrangement = Arrangement.spacedBy(12.dp), verticalAlignment = Alignment.Top) {
                    // In the row, resolve takes all width left after the fixed 85dp clear button
                    // and the 12dp gap.
                    resolveButton(Modifier.weight(1f))
                    clearButton(Modifier.width(85.dp))
                }
            } else {
                // In the stacked layout, both buttons span the full width, with resolve above
                // clear.
                Column(modifier = Modifier, verticalArrangement = Arrangement.spacedBy(8.dp), horizontalAlignment = Alignment.Start) {
                    resolveButton(Modifier.fillMaxWidth())
                    clearButton(Modifier.fillMaxWidth())
                }
            }
        }
    }
}

@Composable
private fun PromotionInputHeading() {
    Row(
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // A 999dp corner radius is far larger than the chip height, so the chip ends are fully
        // round (a pill shape).
        Box(Modifier.border(1.dp, Color(0x29177A3F), RoundedCornerShape(999.dp)).background(Color(0x10177A3F), RoundedCornerShape(999.dp)).padding(horizontal = 5.dp, vertical = 1.dp)) {
            Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(2.dp)) {
                PromotionGlyph(PromotionSymbol.Link, Modifier.size(13.dp), Color(0xFF28AE3F))
                Text("步骤1", color = Color(0xFF2B7D43), fontWeight = FontWeight.Bold, fontSize = 12.sp, lineHeight = 15.sp)
            }
        }
        Text("输入商品内容", color = MaterialTheme.colorScheme.onSurface, style = MaterialTheme.typography.titleSmall.copy(fontSize = 14.5.sp, fontWeight = FontWeight.Bold))
    }
}

@Composable
private fun PromotionFeatures() {
    // The chosen layout comes from featureListLambda, which runs in the BoxWithConstraintsScope
    // and so can read maxWidth.
    BoxWithConstraints(
        modifier = Modifier
            .fillMaxWidth()
            .background(promotionSoftBrush, RoundedCornerShape(16.dp))
            .padding(vertical = 18.dp),
        content = PromotionHomeScreenComposables.featureListLambda,
    )
}

/**
 * Stacks a bold title over a muted subtitle.
 */
@Composable
private fun PromotionFeatureText(
    title: String,
    subtitle: String,
    textAlign: TextAlign
) {
    // Only TextAlign.Center centers the column; every other value left-aligns it.
    Column(
        modifier = Modifier,
        verticalArrangement = Arrangement.spacedBy(6.dp),
        horizontalAlignment = if (textAlign == TextAlign.Center) Alignment.CenterHorizontally else Alignment.Start
    ) {
        Text(title, fontSize = 14.sp, fontWeight = FontWeight.Bold, textAlign = textAlign)
        Text(subtitle, color = MaterialTheme.colorScheme.onSurfaceVariant, fontSize = 12.sp, textAlign = textAlign)
    }
}

// PromotionGuide card: a tappable tip header, followed by the guide steps and an
// illustration that sit side by side or stacked, depending on the available width.
@Composable
private fun PromotionGuide(
    onOpenGuide: () -> Unit,
) {
    // The clip comes before the background, so the brush is cut to the rounded shape.
    BoxWithConstraints(
        modifier = Modifier
            .fillMaxWidth()
            .heightIn(min = 148.dp)
            .clip(RoundedCornerShape(16.dp))
            .background(promotionSoftBrush),
    ) {
        // The 335dp threshold here is wider than the input card's 232dp, because the steps must
        // share a row with the 96dp art.
        val illustrationInline = fitsSingleRow(
            availableWidth = maxWidth,
            minimumWidth = 335.dp,
            fontScale = LocalDensity.current.fontScale,
        )
        Column(
            modifier = Modifier.padding(start = 15.dp, end = 15.dp, bottom = 15.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    // 整行作为使用提示入口，保持 48dp 触摸目标。
                    .heightIn(min = 48.dp)
                    .clickable(role = Role.Button, onClick = onOpenGuide),
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                PromotionGlyph(PromotionSymbol.Info)
                Text(
                    text = "使用提示",
                    modifier = Modifier.weight(1f),
                    fontSize = 17.sp,
                    fontWeight = FontWeight.Bold,
                )
                PromotionGlyph(PromotionSymbol.Chevron)
            }
            // Inline, the steps take the remaining width next to 96x84dp art, bottom-aligned.
            // Stacked, the art shrinks to 80x70dp and aligns to the end below the steps.
            if (illustrationInline) {
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                    verticalAlignment = Alignment.Bottom,
                ) {
                    PromotionGuideSteps(Modifier.weight(1f))
                    PromotionGuideArt(Modifier.size(width = 96.dp, height = 84.dp))
                }
            } else {
                PromotionGuideSteps(Modifier.fillMaxWidth())
                PromotionGuideArt(
                    Modifier
                        .align(Alignment.End)
                        .size(width = 80.dp, height = 70.dp),
                )
            }
        }
    }
}

/**
 * Numbers each step from its list index, so step one shows 1.
 */
@Composable
private fun PromotionGuideSteps(modifier: Modifier) {
    val steps = listOf("复制商品链接或分享口令", "粘贴后点击「一键解析」", "查看结果并复制推广文案")
    Column(
        modifier = modifier,
        verticalArrangement = Arrangement.spacedBy(10.dp),
        horizontalAlignment = Alignment.Start,
    ) {
        steps.forEachIndexed { index, step ->
            Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                // defaultMinSize keeps a one-digit badge at least 18dp square while still letting
                // a wider number grow it.
                Box(
                    Modifier
                        .defaultMinSize(minWidth = 18.dp, minHeight = 18.dp)
                        .background(MaterialTheme.colorScheme.primary, RoundedCornerShape(6.dp))
                        .padding(horizontal = 3.dp, vertical = 1.dp),
                    contentAlignment = Alignment.Center,
                ) {
                    Text((index + 1).toString(), color = Color.White, fontSize = 12.sp, fontWeight = FontWeight.Bold, lineHeight = 16.sp)
                }
                // weight(1f) lets long step text wrap within the row instead of pushing past its
                // edge.
                Text(step, Modifier.weight(1f), fontSize = 13.sp)
            }
        }
    }
}

@Composable
private fun PromotionGuideArt(modifier: Modifier) {
    // Fit keeps the whole image visible inside the given box, unlike HeroArt's Crop.
    Image(
        painter = painterResource(R.drawable.h01_guide_art),
        contentDescription = null,
        modifier = modifier,
        contentScale = ContentScale.Fit,
    )
}

/**
 * Composable lambdas held as object properties. Each is created once and can be passed around as a
 * value, as HeroMessages and PromotionFeatures do.
 */
internal object PromotionHomeScreenComposables {
    /**
     * White bell with a content description. It is the only label on the message IconButton.
     */
    internal val bellGlyphLambda: @Composable () -> Unit = {
        PromotionGlyph(
            symbol = PromotionSymbol.Bell,
            contentDescription = "消息中心",
            tint = Color.White
        )
    }

    /**
     * Receives RowScope, so it fits as the content of a TextButton.
     */
    internal val pasteButtonTextLambda: @Composable RowScope.() -> Unit = {
        Text("粘贴", fontSize = 13.sp)
    }

    /**
     * A 32dp link glyph beside a 20sp bold title, spaced 7dp apart.
     */
    internal val headingLambda: @Composable () -> Unit = {
        Row(
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(7.dp)
        ) {
            PromotionGlyph(
                symbol = PromotionSymbol.Link,
                modifier = Modifier.size(32.dp)
            )
            Text(
                "解析看看",
                fontSize = 20.sp,
                fontWeight = FontWeight.Bold
            )
        }
    }

    /**
     * A muted 13sp caption, designed to follow headingLambda in promoHeaderLambda.
     */
    internal val captionLambda: @Composable () -> Unit = {
        Text(
            "快速获取推广链接",
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            fontSize = 13.sp
        )
    }

    /**
     * Reads maxWidth from the BoxWithConstraintsScope receiver and uses the same 232dp threshold
     * as the input card's buttons.
     */
    internal val promoHeaderLambda: @Composable BoxWithConstraintsScope.() -> Unit = {
        // Side by side when there is room, stacked otherwise
        if (fitsSingleRow(maxWidth, minimumWidth = 232.dp, fontScale = LocalDensity.current.fontScale)) {
            Row(
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(7.dp)
            ) {
                headingLambda()
                captionLambda()
            }
        } else {
            Column(
                verticalArrangement = Arrangement.spacedBy(4.dp),
                horizontalAlignment = Alignment.Start
            ) {
                headingLambda()
                captionLambda()
            }
        }
    }

    /**
     * Uses a 286dp threshold. Above it, the features sit in equal columns with vertical dividers;
     * below it, they become rows separated by horizontal dividers.
     */
    internal val featureListLambda: @Composable BoxWithConstraintsScope.() -> Unit = {
        if (fitsSingleRow(maxWidth, minimumWidth = 286.dp, fontScale = LocalDensity.current.fontScale)) {
            Row(
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.Start
            ) {
                // A divider is added before every item except the first. For example, three
                // features give two dividers.
                promotionFeatures.forEachIndexed { index, (symbol, title, subtitle) ->
                    if (index > 0) {
                        Box(
                            Modifier
                                .height(62.dp)
                                .width(1.dp)
                                .background(Color(0xFFE9DFE5))
                        )
                    }
                    // weight(1f) splits the width left after the 1dp dividers equally among the
                    // features.
                    Column(
                        modifier = Modifier
                            .weight(1f)
                            .padding(horizontal = 4.dp),
                        verticalArrangement = Arrangement.spacedBy(6.dp),
                        horizontalAlignment = Alignment.CenterHorizontally
                    ) {
                        PromotionGlyph(
                            symbol = symbol,
                            modifier = Modifier.size(29.dp)
                        )
                        PromotionFeatureText(
                            title = title,
                            subtitle = subtitle,
                            textAlign = TextAlign.Center
                        )
                    }
                }
            }
        } else {
            // The stacked list adds 14dp side padding, because in row mode only each column's 4dp
            // padding separates content from the edge.
            Column(
                modifier = Modifier.padding(horizontal = 14.dp),
                verticalArrangement = Arrangement.spacedBy(12.dp),
                horizontalAlignment = Alignment.Start
            ) {
                promotionFeatures.forEachIndexed { index, (symbol, title, subtitle) ->
                    if (index > 0) {
                        HorizontalDivider(
                            color = Color(0xFFE9DFE5)
                        )
                    }
                    // In the stacked layout, the glyph sits left of left-aligned text, instead of
                    // above centered text as in the row layout.
                    Row(
                        verticalAlignment = Alignment.CenterVertically,
                        horizontalArrangement = Arrangement.spacedBy(12.dp)
                    ) {
                        PromotionGlyph(
                            symbol = symbol,
                            modifier = Modifier.size(29.dp)
                        )
                        PromotionFeatureText(
                            title = title,
                            subtitle = subtitle,
                            textAlign = TextAlign.Start
                        )
                    }
                }
            }
        }
    }
}
