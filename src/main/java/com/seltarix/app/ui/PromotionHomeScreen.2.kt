package com.seltarix.app.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.consumeWindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusManager
import androidx.compose.ui.platform.Clipboard
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import com.seltarix.app.R
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

// Lays out the hero, the guest sign-in card, the input card, the features and
// the guide inside a scrolling column over a bottom wave.
@Composable
private fun promotionHomeScreenContent(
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
    // Insets are applied as padding and then consumed, so imePadding adds only the keyboard height
    // not already covered by those insets instead of counting it twice.
    Box(
        modifier = Modifier
            .fillMaxSize()
            .padding(insets)
            .consumeWindowInsets(insets)
            .imePadding()
    ) {
        // Declared before the column so the scrolling content draws on top of the wave.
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
                // A null sign-in callback hides the guest card entirely.
                if (onOpenSignIn != null) {
                    PromotionGuestLoginCard(
                        stringResource(R.string.brand_welcome, stringResource(R.string.app_name)),
                        "\u767b\u5f55\u540e\u5373\u53ef\u83b7\u53d6\u4e13\u5c5e\u63a8\u5e7f\u94fe\u63a5",
                        onSignIn = onOpenSignIn
                    )
                }
                // Focus is cleared before either branch, so the keyboard closes even when blank
                // input is rejected; blank or whitespace-only input never reaches onResolve.
                PromotionInputCard(
                    input = input,
                    onInputChange = onInputChange,
                    onResolve = {
                        focusManager.clearFocus()
                        if (input.isBlank()) {
                            feedback.error("\u8bf7\u5148\u7c98\u8d34\u5546\u54c1\u5206\u4eab\u5185\u5bb9")
                        } else {
                            onResolve()
                        }
                    },
                    onPaste = {
                        scope.launch {
                            // The clipboard read suspends, hence the launch; only the first clip
                            // item's text is used, and an empty clip yields null.
                            val text = clipboard.getClipEntry()
                                ?.clipData
                                ?.takeIf { it.itemCount > 0 }
                                ?.getItemAt(0)
                                ?.text
                                ?.toString()
                            // Null or whitespace-only clipboard text leaves the current input
                            // unchanged.
                            if (text.isNullOrBlank()) {
                                feedback.error("\u526a\u8d34\u677f\u4e3a\u7a7a")
                            } else {
                                // Pasted text replaces the whole input rather than appending to
                                // it.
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
