/*
 * Composes the app shell around a saveable back stack of Destination values, where every
 * navigation request goes through access and either pushes the page, records it as pending and
 * opens sign-in, or is ignored. The top-level functions at the end change the same backStack,
 * pendingDestination and pageException states that the action objects are built over. afterAuth
 * reads the pending page together with the sign-in target to choose the page to restore, then
 * resets pending to Home. While a page exception is set, it covers the whole stack until it is
 * left or retried. The system bar icons and back handling follow the top destination and the
 * promotion phase.
 */
package com.seltarix.app.ui

import android.os.SystemClock
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.consumeWindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.navigationBars
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.NavigationBar
import androidx.compose.material3.NavigationBarItem
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.navigation3.runtime.entryProvider
import androidx.navigation3.runtime.rememberDecoratedNavEntries
import androidx.navigation3.runtime.rememberSaveableStateHolderNavEntryDecorator
import com.seltarix.app.auth.AuthTarget
import com.seltarix.app.auth.AuthViewModel
import com.seltarix.app.debug.DebugLogoTaps
import com.seltarix.app.network.ApiAddressSettings
import com.seltarix.app.network.ApiClient
import com.seltarix.app.network.PageReadFailureHandler
import com.seltarix.app.promotion.PromotionFailure
import com.seltarix.app.promotion.PromotionPhase
import com.seltarix.app.promotion.PromotionUiState
import com.seltarix.app.ui.orders.OrderPage
import com.seltarix.app.ui.orders.OrderScreen
import com.seltarix.app.ui.profile.AccountSecurityScreen
import com.seltarix.app.ui.profile.ProfilePage
import com.seltarix.app.ui.profile.ProfileScreen
import com.seltarix.app.ui.profile.ProfileViewModel
import okhttp3.HttpUrl

/**
 * The app shell: the Destination back stack, the bottom tab bar, the sign-in gate, the exception
 * page and the global feedback host.
 */
@Composable
internal fun PromotionApp(
    state: PromotionUiState,
    authViewModel: AuthViewModel,
    profileViewModel: ProfileViewModel,
    api: ApiClient,
    apiSettings: ApiAddressSettings,
    inviteEnabled: Boolean,
    debugToolsEnabled: Boolean,
    onApplyApiAddress: (HttpUrl?) -> Boolean,
    onRefreshFeatures: () -> Unit,
    onInputChanged: (String) -> Unit,
    onResolve: () -> Unit,
    onResetInput: () -> Unit,
    onApplySystemBarIcons: (lightIcons: Boolean) -> Unit,
) {
    // The stack always starts with Home. push, selectTab, signOut and leaveException rebuild it
    // from Home, afterAuth only filters out Auth, and goBack never drops the last entry, so last()
    // below always has an element. Every change assigns a new ArrayList, because changing the held
    // list in place would not notify the MutableState.
    val backStack = rememberSaveable { mutableStateOf(arrayListOf<Destination>(Destination.Home)) }
    // Home stands for "nothing pending": sign-in never has to resume the root page.
    val pendingDestination = rememberSaveable { mutableStateOf<Destination>(Destination.Home) }
    // Saveable, so the exception page survives recreation; while it is non-null it replaces the
    // whole stack view.
    val pageException = rememberSaveable { mutableStateOf<ExceptionPage?>(null) }
    val feedback = remember { SeltarixFeedback() }
    // Only its tap result is used here, to open the debug page from the profile logo.
    val logoTaps = remember { DebugLogoTaps() }
    // afterAuth reads this State when sign-in finishes, so its access check sees the invite flag
    // at that moment rather than the one captured when the action was built.
    val latestInviteEnabled = rememberUpdatedState(inviteEnabled)
    // Remembered once and provided to pages below; any reported read failure becomes the
    // full-screen exception page.
    val failureHandler = remember { PageReadFailureHandler { failure -> pageException.value = failure.exceptionPage() } }
    val signedIn = authViewModel.signedInPhone != null

    // Each recomposition builds these actions over the same state holders that the matching
    // top-level functions below take as parameters.
    val goBack = GoBackAction(authViewModel, profileViewModel, pendingDestination, backStack)
    val selectTab = SelectTabAction(profileViewModel, backStack)
    val signOut = SignOutAction(authViewModel, onInputChanged, onResetInput, profileViewModel, backStack)
    val leave = LeaveExceptionAction(feedback, pendingDestination, profileViewModel, backStack, pageException)
    val onAuthSuccess = AfterAuthAction(
        onRefreshFeatures, onResolve, pendingDestination, profileViewModel, backStack, authViewModel,
        latestInviteEnabled, debugToolsEnabled,
    )
    // Starts the flow for the target before showing the page; push leaves the stack unchanged when
    // Auth is already on top.
    val openAuth = { target: AuthTarget ->
        authViewModel.start(target)
        push(backStack, Destination.Auth)
    }
    // Every in-app navigation passes here. For example, a guest opening Orders(Center) gets
    // LoginRequired, so Orders(Center) is saved as pending and sign-in opens with
    // AuthTarget.Orders.
    val open = { destination: Destination ->
        when (destination.access(signedIn, inviteEnabled, debugToolsEnabled)) {
            Access.Allowed -> push(backStack, destination)
            Access.LoginRequired -> {
                pendingDestination.value = destination
                openAuth(destination.authTarget())
            }
            // An unavailable page is ignored without feedback.
            Access.Unavailable -> Unit
        }
    }
    // Does nothing when debug tools are off, even if the taps would count.
    val onLogoTap = {
        if (debugToolsEnabled && logoTaps.tap(SystemClock.uptimeMillis())) open(Destination.Debug)
    }

    val invalidated by authViewModel.sessionInvalidated.collectAsStateWithLifecycle()
    // Re-runs whenever the collected invalidation changes and turns whatever
    // consumeSessionInvalidation returns into the exception page; a null result leaves the current
    // page as it is.
    LaunchedEffect(invalidated) {
        authViewModel.consumeSessionInvalidation()?.let { pageException.value = it.exceptionPage() }
    }
    val top = backStack.value.last()
    // The sign-in page is popped once its flow ends: a Phone-step back, or a start that found the
    // user already signed in. A finished sign-in has already been popped by afterAuth.
    if (top == Destination.Auth && authViewModel.flow == null) {
        // The effect runs once for as long as this branch stays composed, and runs again if the
        // condition clears and returns.
        LaunchedEffect(Unit) { goBack() }
    }
    val exception = pageException.value
    // Light icons only on the bare input screen: Home on top, no exception, and the phase either
    // Idle or Failed with EMPTY. Any other Home phase counts as a shown result.
    val lightIcons = exception == null && top == Destination.Home &&
        (state.phase == PromotionPhase.Idle || state.phase == PromotionPhase.Failed(PromotionFailure.EMPTY))
    LaunchedEffect(lightIcons) { onApplySystemBarIcons(lightIcons) }
    // On Home, back from the loading, failure or result screen returns to the input.
    val homeResultShown = exception == null && top == Destination.Home && !lightIcons
    // Back is only intercepted when there is something to undo. The exception page comes first,
    // then a Home result, which returns to the input, then popping the stack; otherwise the system
    // handles back.
    BackHandler(exception != null || backStack.value.size > 1 || homeResultShown) {
        if (exception != null) leave() else if (homeResultShown) onResetInput() else goBack()
    }

    // Maps each Destination to its screen; a destination with no entry falls back to
    // UnknownScreenProvider.
    val provider = entryProvider<Destination>(fallback = UnknownScreenProvider) {
        entry<Destination.Home> {
            // onOpenSignIn is null for a signed-in user, so Home gets no sign-in entry point then.
            PromotionHomeFlow(
                state = state,
                onInputChange = onInputChanged,
                // Resolving needs a session; a guest signs in first and the resolve resumes after.
                onResolve = { if (signedIn) onResolve() else openAuth(AuthTarget.Parse) },
                onReset = onResetInput,
                onOpenMessages = { open(Destination.Profile(ProfilePage.Messages)) },
                onOpenGuide = { open(Destination.Profile(ProfilePage.Tutorials)) },
                onOpenSignIn = if (signedIn) null else { { openAuth(AuthTarget.Home) } },
            )
        }
        // Moving between order pages pushes a new Orders destination, so back walks through them.
        entry<Destination.Orders> { destination ->
            OrderScreen(
                page = destination.page,
                api = api,
                onNavigate = { page -> open(Destination.Orders(page)) },
                onBack = goBack,
                onSupport = { open(Destination.Profile(ProfilePage.Support)) },
            )
        }
        // Profile subpages also go through open, so a page that needs a session still triggers
        // sign-in.
        entry<Destination.Profile> { destination ->
            ProfileScreen(
                page = destination.page,
                profile = profileViewModel,
                auth = authViewModel,
                inviteEnabled = inviteEnabled,
                onNavigate = { page -> open(Destination.Profile(page)) },
                onOpenSecurity = { open(Destination.AccountSecurity) },
                onSignIn = { openAuth(AuthTarget.Profile) },
                onSignOut = signOut,
                onLogoTap = onLogoTap,
                onBack = goBack,
            )
        }
        // Sign-in success goes to afterAuth, which removes Auth from the stack.
        entry<Destination.Auth> {
            AuthScreen(authViewModel, inviteEnabled, onBack = goBack, onSuccess = onAuthSuccess)
        }
        entry<Destination.AccountSecurity> {
            AccountSecurityScreen(profile = profileViewModel, auth = authViewModel, onSignOut = signOut, onBack = goBack)
        }
        entry<Destination.ApiSettings> {
            PromotionDetailsPage("服务地址", goBack) { DebugApiAddressPanel(apiSettings, onApplyApiAddress) }
        }
        entry<Destination.Debug> {
            DebugScreen(inviteEnabled, onRefreshFeatures, apiSettings, onApplyApiAddress, goBack)
        }
    }
    // Each entry keeps its saved page state while it stays on the back stack; popping drops it.
    val entries = rememberDecoratedNavEntries(backStack.value, listOf(rememberSaveableStateHolderNavEntryDecorator()), provider)
    // The tab bar appears only when the top page is exactly a tab's root destination; deeper pages
    // hide it.
    val tab = MainTab.entries.firstOrNull { it.destination == top }

    CompositionLocalProvider(
        LocalSeltarixFeedback provides feedback,
        LocalPageReadFailureHandler provides failureHandler,
    ) {
        Box(Modifier.fillMaxSize().background(seltarixPageBrush)) {
            if (exception != null) {
                // Covers every stack page; its leave paths reset the stack to Home first, then
                // navigate.
                ExceptionScreen(
                    page = exception,
                    onHome = leave,
                    // Clearing the page brings the failed page back into composition, which loads it again.
                    onRetry = { pageException.value = null },
                    onLogin = {
                        leave()
                        openAuth(AuthTarget.Home)
                    },
                    onSupport = {
                        leave()
                        open(Destination.Profile(ProfilePage.Support))
                    },
                )
            } else {
                Column(Modifier.fillMaxSize()) {
                    // When the bar is shown, NavigationBar already pads for the navigation bar, so
                    // the content consumes those insets to avoid padding twice.
                    Box(
                        Modifier
                            .weight(1f)
                            .then(if (tab != null) Modifier.consumeWindowInsets(WindowInsets.navigationBars) else Modifier),
                    ) {
                        // key(top) gives each top destination its own composition subtree, so
                        // slots from the previous page are never reused for the new one.
                        key(top) { entries.last().Content() }
                    }
                    if (tab != null) {
                        NavigationBar(containerColor = MaterialTheme.colorScheme.surface) {
                            MainTab.entries.forEach { item ->
                                NavigationBarItem(
                                    selected = item == tab,
                                    onClick = {
                                        if (item.destination.access(signedIn, inviteEnabled, debugToolsEnabled) == Access.Allowed) {
                                            selectTab(item)
                                        } else {
                                            open(item.destination)
                                        }
                                    },
                                    icon = { PromotionGlyph(item.icon) },
                                    label = { Text(item.title) },
                                )
                            }
                        }
                    }
                }
            }
            // Drawn after the content, so messages appear above both the stack pages and the
            // exception page.
            FeedbackHost(
                feedback,
                Modifier
                    .align(Alignment.TopCenter)
                    .statusBarsPadding()
                    .padding(top = 12.dp)
                    .fillMaxWidth(),
            )
        }
    }
}

/** Whether [this] may be shown now; pages that need a session ask for sign-in first. */
private fun Destination.access(signedIn: Boolean, inviteEnabled: Boolean, debugAvailable: Boolean): Access = when (this) {
    // Home and Auth are always reachable, so neither can trigger another sign-in.
    Destination.Home, Destination.Auth -> Access.Allowed
    is Destination.Orders, Destination.AccountSecurity -> if (signedIn) Access.Allowed else Access.LoginRequired
    is Destination.Profile -> when {
        // Profile pages defer to isAccessible. A page it refuses asks a guest to sign in but is
        // Unavailable to a signed-in user.
        page.isAccessible(signedIn, inviteEnabled) -> Access.Allowed
        !signedIn -> Access.LoginRequired
        else -> Access.Unavailable
    }
    // Debug pages never ask for sign-in; without debug tools they are simply Unavailable.
    Destination.ApiSettings, Destination.Debug -> if (debugAvailable) Access.Allowed else Access.Unavailable
}

/** The sign-in target that leads back to [this]; any other page resumes as the pending destination. */
private fun Destination.authTarget(): AuthTarget = when (this) {
    // Only these exact pages have their own target; for example Orders with any page other than
    // Center maps to AuthTarget.Destination and is restored from pendingDestination.
    Destination.Orders(OrderPage.Center) -> AuthTarget.Orders
    Destination.Profile(ProfilePage.Mine) -> AuthTarget.Profile
    Destination.Profile(ProfilePage.Messages) -> AuthTarget.Messages
    Destination.Profile(ProfilePage.Income) -> AuthTarget.Income
    Destination.Profile(ProfilePage.Withdraw) -> AuthTarget.Withdraw
    else -> AuthTarget.Destination
}

/** Pushes [destination] unless it is already on top; Home is the root and resets the stack. */
private fun push(backStack: MutableState<ArrayList<Destination>>, destination: Destination) {
    // For example, with [Home, Orders(Center)], pushing Orders(Center) keeps the same list
    // instance, so nothing changes, while pushing Profile(Mine) assigns [Home, Orders(Center),
    // Profile(Mine)].
    val stack = backStack.value
    backStack.value = when {
        destination == Destination.Home -> arrayListOf(Destination.Home)
        stack.last() == destination -> stack
        else -> ArrayList(stack + destination)
    }
}

/**
 * Pops the top page after leaving any flow it owned: sign-in is walked back and the pending page
 * dropped, and the account security flow is discarded.
 */
internal fun goBack(
    auth: AuthViewModel,
    profile: ProfileViewModel,
    pendingDestination: MutableState<Destination>,
    backStack: MutableState<ArrayList<Destination>>,
) {
    val stack = backStack.value
    when (stack.last()) {
        Destination.Auth -> {
            // Leaving sign-in walks its flow back to the start, so the next sign-in begins at the
            // Phone step with its own target, and drops the page that was waiting for it.
            while (auth.flow != null && auth.completedTarget == null) auth.back()
            // Abandoning sign-in also abandons the page that was waiting for it, so a later
            // sign-in cannot restore it.
            pendingDestination.value = Destination.Home
        }
        Destination.AccountSecurity -> profile.discardSecurityFlow()
        else -> Unit
    }
    // The root is never popped; back on a lone Home only runs the clean-up above.
    if (stack.size > 1) backStack.value = ArrayList(stack.dropLast(1))
}

internal fun selectTab(
    profile: ProfileViewModel,
    backStack: MutableState<ArrayList<Destination>>,
    tab: MainTab,
) {
    // Discards the security flow first, since switching tabs drops any AccountSecurity entry
    // without passing through goBack.
    profile.discardSecurityFlow()
    // Every tab sits directly on Home, so back from a tab root returns to Home.
    backStack.value = if (tab == MainTab.Home) arrayListOf(Destination.Home) else arrayListOf(Destination.Home, tab.destination)
}

/**
 * Clears the session, then the Home input and promotion state, then the cached profile, and leaves
 * a stack of Home alone, so no page of the old account stays reachable.
 */
internal fun signOut(
    auth: AuthViewModel,
    onInputChange: (String) -> Unit,
    onResetPromotion: () -> Unit,
    profile: ProfileViewModel,
    backStack: MutableState<ArrayList<Destination>>,
) {
    auth.signOut()
    onInputChange("")
    onResetPromotion()
    profile.resetSession()
    backStack.value = arrayListOf(Destination.Home)
}

internal fun leaveException(
    feedback: SeltarixFeedback,
    pendingDestination: MutableState<Destination>,
    profile: ProfileViewModel,
    backStack: MutableState<ArrayList<Destination>>,
    pageException: MutableState<ExceptionPage?>,
) {
    // Clears the exception and transient feedback, drops any pending page and security flow, and
    // returns to a bare Home stack; callers then navigate from there.
    pageException.value = null
    feedback.clear()
    pendingDestination.value = Destination.Home
    profile.discardSecurityFlow()
    backStack.value = arrayListOf(Destination.Home)
}

/**
 * Runs on sign-in success. It refreshes features and the profile, picks the page to restore from
 * target, removes Auth from the stack and appends that page when it is allowed now. For example, a
 * guest tapping the Orders tab has [Home, Auth] with target Orders, which ends as [Home,
 * Orders(Center)].
 */
internal fun afterAuth(
    onRefreshFeatures: () -> Unit,
    onResolve: () -> Unit,
    pendingDestination: MutableState<Destination>,
    profile: ProfileViewModel,
    backStack: MutableState<ArrayList<Destination>>,
    auth: AuthViewModel,
    latestInviteEnabled: State<Boolean>,
    debugAvailable: Boolean,
    target: AuthTarget,
) {
    onRefreshFeatures()
    // A new session starts from a fresh profile, so nothing of an earlier account stays cached.
    profile.resetSession()
    val destination = when (target) {
        // Home and Parse restore no page; Parse resumes the resolve at the end instead.
        AuthTarget.Home, AuthTarget.Parse -> null
        AuthTarget.Orders -> Destination.Orders(OrderPage.Center)
        AuthTarget.Profile -> Destination.Profile(ProfilePage.Mine)
        AuthTarget.Messages -> Destination.Profile(ProfilePage.Messages)
        AuthTarget.Income -> Destination.Profile(ProfilePage.Income)
        AuthTarget.Withdraw -> Destination.Profile(ProfilePage.Withdraw)
        // A pending Home means nothing was waiting, so no page is appended.
        AuthTarget.Destination -> pendingDestination.value.takeIf { it != Destination.Home }
    }
    pendingDestination.value = Destination.Home
    // Removes Auth wherever it sits, leaving the page the user was on before sign-in.
    val stack = ArrayList(backStack.value.filter { it != Destination.Auth })
    val signedIn = auth.signedInPhone != null
    // Access is checked again with the new sign-in state and the latest invite flag. A page still
    // refused, for example a Profile page that isAccessible rejects, is left out and the user
    // stays on the page below.
    if (destination != null && stack.last() != destination &&
        destination.access(signedIn, latestInviteEnabled.value, debugAvailable) == Access.Allowed
    ) {
        stack += destination
    }
    backStack.value = stack
    // The resolve starts only after the stack is set, so Home is on top when its result appears.
    if (target == AuthTarget.Parse) onResolve()
}
