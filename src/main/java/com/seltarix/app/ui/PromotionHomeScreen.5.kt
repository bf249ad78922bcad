package com.seltarix.app.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.platform.LocalClipboardManager
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

@Composable
fun PromotionHomeScreen(device: PhoneDevice, state: PromotionHomeState, callback: PromotionHomeCallback, onOpenHelp: () -> Unit, modifier: Modifier) {
    // The manager is taken during composition so the paste handler can use it later.
    val clipboardManager = LocalClipboardManager.current

    BoxWithConstraints(
        modifier = modifier
            .background(HomeTokens.Page)
            .semantics { contentDescription = "乔狗自动上架首页" },
    ) {
        // Caps the column on wide windows so content doesn't stretch: a 1000dp window gets an
        // 820dp column, an 800dp window gets 700dp, and anything under 760dp uses the full width.
        val contentWidth = when {
            maxWidth >= 980.dp -> 820.dp
            maxWidth >= 760.dp -> 700.dp
            else -> maxWidth
        }
        Column(
            modifier = Modifier
                .widthIn(max = contentWidth)
                .fillMaxWidth()
                .align(Alignment.TopCenter),
        ) {
            PromotionHeader(device, callback.onOpenDevices)
            // weight(1f) gives the scrolling area only the height left after the header and action
            // bar, so those two stay fixed. verticalScroll needs this bounded height.
            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .weight(1f)
                    .verticalScroll(rememberScrollState())
                    .padding(start = 14.dp, end = 14.dp, top = 14.dp, bottom = 8.dp),
                verticalArrangement = Arrangement.spacedBy(14.dp),
            ) {
                PromotionInputCard(
                    input = state.input,
                    onInputChange = callback.onInputChange,
                    onResolve = callback.onResolve,
                    onPaste = { clipboardManager.getText()?.text?.let(callback.onPasteInput) },
                    onClear = callback.onClearInput,
                )
                PromotionStepIndicator(state.stepGroups)
            }
            PromotionActionBar(state.canPublish, onOpenHelp, callback.onOpenPublish)
        }
    }
}

// Share-text field with a paste action, followed by the resolve and clear actions: side by side
// when they fit the available width, stacked otherwise.
@Composable
private fun PromotionInputCard(input: String, onInputChange: (String) -> Unit, onResolve: () -> Unit, onPaste: () -> Unit, onClear: () -> Unit) {
    val shape = RoundedCornerShape(14.dp)
    // The shadow comes before the background and is unclipped, so it is drawn around the card's
    // rounded shape rather than cut off by it.
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .shadow(3.dp, MaterialTheme.shapes.large, clip = false, spotColor = Color(0x55AD3260))
            .background(MaterialTheme.colorScheme.surface, MaterialTheme.shapes.large)
            .padding(start = 12.dp, top = 16.dp, end = 12.dp, bottom = 12.dp),
        verticalArrangement = Arrangement.spacedBy(14.dp),
    ) {
        PromotionInputHeading()
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .heightIn(min = 108.dp)
                .background(Color(0xFFF1F2F7), shape)
                .border(1.dp, Color(0xFFD9DCE7), shape)
                .padding(start = 11.dp, end = 3.dp),
            verticalAlignment = Alignment.Top,
        ) {
            // The 13dp top padding keeps the glyph level with the first text line, since the field
            // itself is padded 12dp.
            PromotionGlyph(PromotionSymbol.Order, Modifier.padding(top = 13.dp, end = 7.dp).size(22.dp), Color(0xFF42454E))
            // The field grows from 3 to 5 lines of 22sp and scrolls beyond that. The row's 108dp
            // minimum keeps the box height steady when it is short.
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
                        // The hint shows only while the input is empty. inner() is drawn after it,
                        // so the cursor sits over the hint.
                        if (input.isEmpty()) Text("粘贴商品分享文案、商品链接或分享口令", style = MaterialTheme.typography.bodyMedium.copy(color = MaterialTheme.colorScheme.onSurfaceVariant, fontSize = 13.sp, fontWeight = FontWeight.SemiBold, lineHeight = 22.sp))
                        inner()
                    }
                },
            )
            TextButton(onClick = onPaste) { Text("粘贴", color = Color(0xFF28AE3F), style = MaterialTheme.typography.bodyMedium.copy(fontSize = 13.sp, fontWeight = FontWeight.SemiBold)) }
        }
        BoxWithConstraints(modifier = Modifier.fillMaxWidth()) {
            // Each button is a lambda taking a modifier, so one definition serves both layouts
            // with different sizing.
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
            // Chooses the layout from the measured width, the fixed 232dp button budget and the
            // user's font scale, so large text falls back to the stacked layout.
            if (fitsSingleRow(maxWidth, totalButtonWidth = 232.dp, fontScale = LocalDensity.current.fontScale)) {
                Row(modifier = Modifier, horizontalArrangement = Arrangement.spacedBy(12.dp), verticalAlignment = Alignment.Top) {
                    resolveButton(Modifier.weight(1f))
                    // Clear keeps a fixed 85dp and resolve takes the rest of the row after the
                    // 12dp gap.
                    clearButton(Modifier.width(85.dp))
                }
            } else {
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
        // A 999dp radius rounds the badge into a pill whatever its height.
        Box(Modifier.border(1.dp, Color(0x29177A3F), RoundedCornerShape(999.dp)).background(Color(0x10177A3F), RoundedCornerShape(999.dp)).padding(horizontal = 5.dp, vertical = 1.dp)) {
            Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(2.dp)) {
                PromotionGlyph(PromotionSymbol.Link, Modifier.size(13.dp), Color(0xFF28AE3F))
                Text("步骤1", color = Color(0xFF2B7D43), fontWeight = FontWeight.Bold, fontSize = 12.sp, lineHeight = 15.sp)
            }
        }
        Text("输入商品内容", color = MaterialTheme.colorScheme.onSurface, style = MaterialTheme.typography.titleSmall.copy(fontSize = 14.5.sp, fontWeight = FontWeight.Bold))
    }
}
