/*
 * Runs a suspending order load inside Compose and exposes its OrderLoad state with a retry
 * callback. OrderRequestFeedback shows a spinner for Loading, an error with a retry button for
 * Failed, and nothing for Ready. Retry bumps a counter that replaces the state holder, restarting
 * the load.
 */
package com.seltarix.app.ui.orders

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.seltarix.app.network.apiErrorMessage
import com.seltarix.app.orders.OrderRepository
import com.seltarix.app.ui.FeedbackInlineError
import com.seltarix.app.ui.LocalPageReadFailureHandler

import kotlin.coroutines.EmptyCoroutineContext

import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.withContext

@Composable
fun <T> rememberOrderRequest(
    repository: OrderRepository,
    key: Any,
    load: suspend () -> T,
): Pair<OrderLoad<T>, () -> Unit> {
    // Reset to 0 when repository or key change, so retries never carry over.
    var retryKey by remember(repository, key) { mutableIntStateOf(0) }
    // Each retryKey value gets a fresh holder starting at Loading, so a retry shows the spinner
    // again.
    val state = remember(repository, key, retryKey) { mutableStateOf<OrderLoad<T>>(OrderLoad.Loading) }
    val failureHandler = LocalPageReadFailureHandler.current ?: EmptyCoroutineContext

    // Keyed on the holder: a new one cancels the running load and starts another.
    LaunchedEffect(state) {
        val next = try {
            OrderLoad.Ready(withContext(failureHandler) { load() })
        } catch (error: Exception) {
            // Catches every Exception, cancellation included; the ensureActive check below
            // rethrows so a cancelled run never writes Failed.
            OrderLoad.Failed(error.apiErrorMessage())
        }
        // Drop the result if the request was superseded while loading
        currentCoroutineContext().ensureActive()
        state.value = next
    }

    // Reading state.value here makes the composable recompose when the load finishes.
    return state.value to { retryKey += 1 }
}

@Composable
fun OrderRequestFeedback(
    state: OrderLoad<*>,
    retry: () -> Unit,
) {
    Column(
        Modifier.fillMaxWidth().padding(vertical = 36.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        when (state) {
            OrderLoad.Loading -> {
                CircularProgressIndicator()
                Text("正在加载订单…", color = MaterialTheme.colorScheme.onSurfaceVariant)
            }

            is OrderLoad.Failed -> {
                FeedbackInlineError(state.message)
                Button(onClick = retry) { Text("重试") }
            }

            is OrderLoad.Ready -> Unit
        }
    }
}
