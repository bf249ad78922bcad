/*
 * A debug page built with Compose. It shows an API address panel, a card that reports the
 * server-side invite flag with a refresh button, and, in debug builds only, buttons that open one
 * of three design previews. The open preview is kept in saved state. While it is set, a back
 * handler clears it and the function returns before the page is built. Each preview's close
 * callback sets the state back to null, so the page returns.
 */
package com.seltarix.app.ui

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

import com.seltarix.app.BuildConfig
import com.seltarix.app.network.ApiAddressSettings

import okhttp3.HttpUrl

@Composable
internal fun DebugScreen(
    inviteEnabled: Boolean,
    onRefreshFeatures: () -> Unit,
    apiSettings: ApiAddressSettings,
    onApplyApiAddress: (HttpUrl?) -> Boolean,
    onBack: () -> Unit,
) {
    // Null means no preview is open. rememberSaveable keeps the choice when the activity is
    // recreated.
    var preview by rememberSaveable { mutableStateOf<DebugPreview?>(null) }
    // In release builds no button can set preview, so it stays null and only the page renders.
    if (BuildConfig.DEBUG) {
        // Enabled only while a preview is open, so back closes the preview rather than reaching
        // onBack.
        BackHandler(preview != null, { preview = null })
        // An open design preview replaces the whole debug page.
        preview?.let { item ->
            when (item) {
                DebugPreview.Feedback -> DebugFeedbackPreview { preview = null }
                DebugPreview.PhoneWidth -> DebugPhoneWidthPreview { preview = null }
                DebugPreview.Exceptions -> DebugExceptionPreview { preview = null }
            }
            // This early return skips PromotionDetailsPage entirely for this composition.
            return
        }
    }
    PromotionDetailsPage("\u8c03\u8bd5\u6a21\u5f0f", onBack) {
        // onApplyApiAddress is passed through unchanged; the panel decides when to call it.
        DebugApiAddressPanel(apiSettings, onApplyApiAddress)
        Card(
            modifier = Modifier.fillMaxWidth(),
            colors = CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.surface),
        ) {
            Row(
                modifier = Modifier.fillMaxWidth().padding(14.dp),
                horizontalArrangement = Arrangement.spacedBy(12.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Column(
                    modifier = Modifier.weight(1f),
                    verticalArrangement = Arrangement.spacedBy(4.dp),
                ) {
                    Text("\u9080\u8bf7\u529f\u80fd", style = MaterialTheme.typography.titleMedium, fontWeight = FontWeight.Bold)
                    // The status text only mirrors the caller's inviteEnabled value; this screen
                    // never changes it.
                    Text(
                        if (inviteEnabled) "\u670d\u52a1\u7aef\u5df2\u5f00\u542f\u9080\u8bf7\u529f\u80fd\u3002"
                        else "\u670d\u52a1\u7aef\u9080\u8bf7\u529f\u80fd\u5173\u95ed\u3002",
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        style = MaterialTheme.typography.bodyMedium,
                    )
                }
                // Refresh only calls onRefreshFeatures. A new status shows only when the caller
                // recomposes with a new inviteEnabled.
                TextButton(onRefreshFeatures) { Text("\u5237\u65b0") }
            }
        }
        if (BuildConfig.DEBUG) {
            Card(
                modifier = Modifier.fillMaxWidth(),
                colors = CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.surface),
            ) {
                Column(modifier = Modifier.padding(14.dp)) {
                    Text("\u8bbe\u8ba1\u89c4\u8303", style = MaterialTheme.typography.titleMedium, fontWeight = FontWeight.Bold)
                    // Setting preview triggers recomposition into the early-return branch above.
                    TextButton(onClick = { preview = DebugPreview.Feedback }) { Text("\u5f02\u5e38\u63d0\u793a") }
                    TextButton(onClick = { preview = DebugPreview.PhoneWidth }) { Text("\u624b\u673a\u5bbd\u5ea6") }
                    TextButton(onClick = { preview = DebugPreview.Exceptions }) { Text("\u5f02\u5e38\u663e\u793a") }
                }
            }
        }
    }
}
