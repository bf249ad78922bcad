/*
 * Renders a card where the server root address can be typed, tested, saved or reset to the
 * default. Both save and test first pass the text through validatedInput, which parses it under
 * settings.allowHttp and reports a message on failure. Saving goes through applyAddress, which
 * hands the parsed URL, or null for the default, to the caller's onApply and changes the field
 * only when onApply returns false. The test runs in the composition's coroutine scope with
 * isTesting set, which disables every control until the request ends.
 */
package com.seltarix.app.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusManager
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import com.seltarix.app.network.ApiAddressSettings
import com.seltarix.app.network.ApiSession
import com.seltarix.app.network.HttpApiClient
import com.seltarix.app.network.apiErrorMessage
import com.seltarix.app.network.parseApiAddress
import kotlinx.coroutines.launch
import okhttp3.HttpUrl
import org.json.JSONException

@Composable
internal fun DebugApiAddressPanel(
    settings: ApiAddressSettings,
    onApply: (HttpUrl?) -> Boolean,
) {
    // Seeded once from the saved address, or empty when none is set; remember has no key, so later
    // changes to settings.url reach the field only through the unchanged branch of applyAddress.
    var input by remember { mutableStateOf(settings.url?.toString().orEmpty()) }
    var feedback by remember { mutableStateOf<String?>(null) }
    var isError by remember { mutableStateOf(false) }
    // True while a health check is running; the field and all three buttons use it to disable
    // themselves, so no save or second test can start meanwhile.
    var isTesting by remember { mutableStateOf(false) }
    val scope = rememberCoroutineScope()
    val focusManager = LocalFocusManager.current

    Card(
        modifier = Modifier.fillMaxWidth(),
        colors = CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.surface),
    ) {
        Column(
            modifier = Modifier.padding(14.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
            horizontalAlignment = Alignment.Start,
        ) {
            Text(
                text = "API 地址",
                fontWeight = FontWeight.Bold,
                style = MaterialTheme.typography.titleMedium,
            )
            Text(
                text = "填写服务端根地址。保存新地址后需重新登录。",
                style = MaterialTheme.typography.bodyMedium,
            )
            // Any edit clears the previous message and error tint, so a shown message always
            // refers to the current text.
            OutlinedTextField(
                value = input,
                onValueChange = {
                    input = it
                    feedback = null
                    isError = false
                },
                modifier = Modifier.fillMaxWidth(),
                enabled = !isTesting,
                label = { Text("根地址") },
                isError = isError,
                keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Uri),
                singleLine = true,
            )

            Button(
                modifier = Modifier.fillMaxWidth(),
                enabled = !isTesting,
                onClick = {
                    val url = validatedInput(settings, input) { value ->
                        feedback = value
                        // An invalid address shows the validation message in the error color, and
                        // the click returns without calling onApply.
                        isError = true
                    } ?: return@Button
                    applyAddress(focusManager, onApply, settings, url) { current, message ->
                        input = current
                        // Reached only when onApply returned false; a true return leaves the field
                        // and the message as they are.
                        isError = false
                        feedback = message
                    }
                },
            ) {
                Text("保存地址")
            }

            TextButton(
                enabled = !isTesting,
                onClick = {
                    val url = validatedInput(settings, input) { value ->
                        feedback = value
                        isError = true
                    } ?: return@TextButton
                    focusManager.clearFocus()
                    isTesting = true
                    feedback = null
                    isError = false
                    scope.launch {
                        try {
                            // Builds its own client and a new ApiSession just for this request;
                            // the address never goes to onApply, so testing it does not save it.
                            val client = HttpApiClient(url, ApiSession())
                            val health = client.request("/health")
                            // getString throws JSONException when the field is missing, so a reply
                            // without a status ends in the same catch as a wrong value.
                            if (health.getString("status") != "ok") {
                                throw JSONException("invalid health status")
                            }
                            feedback = "服务与数据库连接正常。"
                        } catch (error: Exception) {
                            // Any failure, network or parsing, is turned into a message by
                            // apiErrorMessage and shown as an error.
                            feedback = apiErrorMessage(error)
                            isError = true
                        } finally {
                            // Runs after success and failure alike, so the controls are re-enabled
                            // either way.
                            isTesting = false
                        }
                    }
                },
            ) {
                Text(if (isTesting) "正在检查…" else "测试连接")
            }

            // Passes null to onApply to ask for the default address; no text is parsed, so no
            // validation runs here.
            TextButton(
                enabled = !isTesting,
                onClick = {
                    applyAddress(focusManager, onApply, settings, null) { current, message ->
                        input = current
                        isError = false
                        feedback = message
                    }
                },
            ) {
                Text("使用默认地址")
            }

            // The message line appears only while feedback is set, and isError picks the error or
            // primary color.
            feedback?.let {
                Text(
                    text = it,
                    color = if (isError) MaterialTheme.colorScheme.error else MaterialTheme.colorScheme.primary,
                )
            }
        }
    }
}

/**
 * Returns the parsed URL, or null after calling onError; callers use the null to abort their
 * click.
 */
private fun validatedInput(
    settings: ApiAddressSettings,
    input: String,
    onError: (String) -> Unit,
): HttpUrl? {
    val url = parseApiAddress(input, settings.allowHttp)
    // Whether plain HTTP is accepted follows settings.allowHttp, and the message names only the
    // schemes that are allowed.
    if (url == null) {
        onError(if (settings.allowHttp) "请输入有效的 HTTP 或 HTTPS 根地址。" else "请输入有效的 HTTPS 根地址。")
    }
    return url
}

// When onApply reports no change, the field is reset to the address in use and a notice is shown.
private fun applyAddress(
    focusManager: FocusManager,
    onApply: (HttpUrl?) -> Boolean,
    settings: ApiAddressSettings,
    url: HttpUrl?,
    onUnchanged: (String, String) -> Unit,
) {
    // Focus is cleared before onApply runs, so the keyboard closes whatever the outcome.
    focusManager.clearFocus()
    if (!onApply(url)) {
        onUnchanged(
            settings.url?.toString().orEmpty(),
            if (url == null) "当前已使用默认地址。" else "当前已使用此地址。",
        )
    }
}
