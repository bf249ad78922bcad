/*
 * Turns session and page-load failure values into an ExceptionPage and draws it as a full screen:
 * a top bar, a centred card with an icon, title and message, and a stack of action buttons. A
 * failure value goes through exceptionPage(), and the resulting page's accountNotice, icon, title,
 * message and actions then drive the layout. Each action is routed to one of four caller-supplied
 * callbacks, so the screen holds no state of its own apart from the scroll position.
 */
package com.seltarix.app.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.consumeWindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.CenterAlignedTopAppBar
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.semantics.LiveRegionMode
import androidx.compose.ui.semantics.liveRegion
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.seltarix.app.network.PageLoadFailure
import com.seltarix.app.network.PageReadFailureHandler
import com.seltarix.app.network.SessionFailure

/**
 * Reading this without a provider yields null, so consumers must handle a missing handler. Because
 * it is static, changing the provided value recomposes the whole provided subtree rather than
 * tracking individual readers.
 */
val LocalPageReadFailureHandler = staticCompositionLocalOf<PageReadFailureHandler?> { null }

/**
 * The when is used as an expression with no else branch, so a new SessionFailure case will not
 * compile until it is mapped here.
 */
internal fun SessionFailure.exceptionPage(): ExceptionPage = when (this) {
    SessionFailure.Expired -> ExceptionPage.Expired
    SessionFailure.Replaced -> ExceptionPage.Replaced
    SessionFailure.AccountDisabled -> ExceptionPage.AccountDisabled
}

/**
 * This is a one-to-one mapping with no else branch; adding a PageLoadFailure case forces a
 * matching ExceptionPage choice at compile time.
 */
internal fun PageLoadFailure.exceptionPage(): ExceptionPage = when (this) {
    PageLoadFailure.Network -> ExceptionPage.Network
    PageLoadFailure.Unavailable -> ExceptionPage.Unavailable
    PageLoadFailure.Maintenance -> ExceptionPage.Maintenance
    PageLoadFailure.Forbidden -> ExceptionPage.Forbidden
    PageLoadFailure.Missing -> ExceptionPage.Missing
}

/**
 * The screen only renders the page; every button delegates to one of the four callbacks, and the
 * caller decides what retrying, logging in, going home or contacting support means.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
internal fun ExceptionScreen(
    page: ExceptionPage,
    onHome: () -> Unit,
    onRetry: () -> Unit,
    onLogin: () -> Unit,
    onSupport: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // The transparent scaffold and top bar let whatever is drawn behind this screen show through.
    // The bar title switches between an account notice and a service notice according to
    // page.accountNotice.
    Scaffold(
        modifier = modifier,
        containerColor = Color.Transparent,
        topBar = {
            CenterAlignedTopAppBar(
                title = {
                    Text(
                        text = if (page.accountNotice) "账户提示" else "服务提示",
                        fontSize = 20.sp,
                        fontWeight = FontWeight.ExtraBold,
                    )
                },
                expandedHeight = 51.dp,
                colors = TopAppBarDefaults.topAppBarColors(containerColor = Color.Transparent),
            )
        },
    ) { padding ->
        Box(
            modifier = Modifier
                .fillMaxSize()
                .padding(padding)
                .consumeWindowInsets(padding)
                .padding(horizontal = 16.dp),
            contentAlignment = Alignment.Center,
        ) {
            // Applying widthIn before fillMaxWidth caps the card at 360dp on wide screens while
            // still filling narrower ones. Vertical scrolling keeps long messages and extra
            // buttons reachable on short screens.
            Column(
                modifier = Modifier
                    .widthIn(max = 360.dp)
                    .fillMaxWidth()
                    .verticalScroll(rememberScrollState())
                    .padding(vertical = 16.dp),
            ) {
                Surface(shape = MaterialTheme.shapes.medium) {
                    // The assertive live region makes accessibility services announce this card's
                    // content as soon as it appears or changes, interrupting other speech.
                    Column(
                        modifier = Modifier
                            .fillMaxWidth()
                            .padding(horizontal = 20.dp, vertical = 28.dp)
                            .semantics { liveRegion = LiveRegionMode.Assertive },
                        horizontalAlignment = Alignment.CenterHorizontally,
                    ) {
                        // Draws a fixed 72dp tinted circle behind a 34dp glyph, so the icon keeps
                        // the same size whichever page is shown.
                        Box(
                            modifier = Modifier
                                .size(72.dp)
                                .background(Color(0xFFFFF1F5), CircleShape),
                            contentAlignment = Alignment.Center,
                        ) {
                            PromotionGlyph(page.icon, Modifier.size(34.dp))
                        }
                        Text(
                            text = page.title,
                            modifier = Modifier.padding(top = 18.dp),
                            fontSize = 20.sp,
                            fontWeight = FontWeight.Bold,
                            textAlign = TextAlign.Center,
                            lineHeight = 28.sp,
                        )
                        // The message uses the muted onSurfaceVariant colour and the smaller font
                        // to sit below the bold title, and its bottom padding separates it from
                        // the buttons.
                        Text(
                            text = page.message,
                            modifier = Modifier.padding(top = 10.dp, bottom = 24.dp),
                            color = MaterialTheme.colorScheme.onSurfaceVariant,
                            fontSize = 14.sp,
                            textAlign = TextAlign.Center,
                            lineHeight = 24.5.sp,
                        )
                        Column(
                            verticalArrangement = Arrangement.spacedBy(10.dp),
                            horizontalAlignment = Alignment.Start,
                        ) {
                            // Button style follows position, not action type. For actions [Reload,
                            // Home, Support], Reload is Primary, Home is Secondary and Support is
                            // Outline. Any fourth or later action is also Outline.
                            page.actions.forEachIndexed { index, action ->
                                PromotionAction(
                                    label = action.label,
                                    style = when (index) {
                                        0 -> PromotionActionStyle.Primary
                                        1 -> PromotionActionStyle.Secondary
                                        else -> PromotionActionStyle.Outline
                                    },
                                    onClick = when (action) {
                                        // Reload and Recheck both call onRetry, so the caller
                                        // cannot tell which of the two was pressed.
                                        ExceptionPageAction.Reload,
                                        ExceptionPageAction.Recheck -> onRetry
                                        ExceptionPageAction.Login -> onLogin
                                        ExceptionPageAction.Home -> onHome
                                        ExceptionPageAction.Support -> onSupport
                                    },
                                    modifier = Modifier.fillMaxWidth(),
                                    minimumHeight = 44.dp,
                                )
                            }
                        }
                    }
                }
            }
        }
    }
}
