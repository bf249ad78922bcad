/*
 * Draws a thin rounded outline over a component while it holds focus and the user is navigating by
 * keyboard. The factory creates one OutlineNode per interaction source. The node collects focus
 * events in its own coroutine, keeps the latest focus in a field and requests a redraw when that
 * field changes. draw() reads the field and the current input mode to decide whether to paint.
 */
package com.seltarix.app.ui

import androidx.compose.foundation.IndicationNodeFactory
import androidx.compose.foundation.interaction.FocusInteraction
import androidx.compose.foundation.interaction.InteractionSource
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.drawscope.ContentDrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.input.InputMode
import androidx.compose.ui.node.CompositionLocalConsumerModifierNode
import androidx.compose.ui.node.DelegatableNode
import androidx.compose.ui.node.DrawModifierNode
import androidx.compose.ui.node.currentValueOf
import androidx.compose.ui.node.invalidateDraw
import androidx.compose.ui.platform.LocalInputModeManager
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.launch

/**
 * A data class, so two factories with the same color compare equal and Compose can keep an
 * existing node instead of creating a new one.
 */
internal data class SeltarixOutlineIndication(
    private val color: Color,
) : IndicationNodeFactory {
    override fun create(interactionSource: InteractionSource): DelegatableNode =
        OutlineNode(interactionSource, color)

    private class OutlineNode(
        private val interactionSource: InteractionSource,
        private val color: Color,
    ) : Modifier.Node(), DrawModifierNode, CompositionLocalConsumerModifierNode {
        // The focus interaction now in effect, or null; draw reads it.
        private var focus: FocusInteraction.Focus? = null

        override fun onAttach() {
            // The collection runs in the node's coroutine scope, which is cancelled when the node
            // detaches.
            coroutineScope.launch {
                interactionSource.interactions.collect { interaction ->
                    val nextFocus = when (interaction) {
                        is FocusInteraction.Focus -> interaction
                        // Only clear the focus that this unfocus event refers to.
                        is FocusInteraction.Unfocus -> focus?.takeIf { it !== interaction.focus }
                        else -> return@collect
                    }
                    // A repeated focus or an unrelated unfocus leaves the same instance in place,
                    // so invalidateDraw is skipped.
                    if (focus !== nextFocus) {
                        focus = nextFocus
                        invalidateDraw()
                    }
                }
            }
        }

        // Clears state so a reattached node shows no outline until a new Focus arrives.
        override fun onDetach() {
            focus = null
        }

        // Content is drawn first, so the outline sits on top of it.
        override fun ContentDrawScope.draw() {
            drawContent()
            // The input mode check hides the outline when focus comes from touch. currentValueOf
            // works here because the node implements CompositionLocalConsumerModifierNode.
            if (
                focus != null &&
                currentValueOf(LocalInputModeManager).inputMode == InputMode.Keyboard
            ) {
                val strokePx = 2.dp.toPx()
                // Worked example at density 2: strokePx is 4px, so a 100×40px element gets a
                // 92×32px rectangle at (4,4) with a 2px line and 16px corners. An element 8px or
                // smaller on its shorter side gets no outline.
                if (size.minDimension <= strokePx * 2) return
                drawRoundRect(
                    color = color,
                    topLeft = Offset(strokePx, strokePx),
                    size = Size(size.width - strokePx * 2, size.height - strokePx * 2),
                    cornerRadius = CornerRadius(8.dp.toPx()),
                    style = Stroke(1.dp.toPx()),
                )
            }
        }
    }
}
