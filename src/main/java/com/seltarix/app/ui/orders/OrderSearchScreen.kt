package com.seltarix.app.ui.orders

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.consumeWindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Search
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.unit.dp

import com.seltarix.app.orders.OrderRepository

@Composable
fun OrderSearchScreen(
    repository: OrderRepository,
    filter: OrderFilter,
    onBack: () -> Unit,
    onOpenOrder: (String) -> Unit,
) {
    // A keyword searched here replaces the incoming filter; the typed text only applies on search.
    var current by rememberSaveable(filter) { mutableStateOf(filter) }
    var keyword by rememberSaveable(filter) { mutableStateOf(filter.keyword) }
    val load = rememberOrderRequest(repository, current) { repository.search(current.toQuery()) }
    val result = (load.first as? OrderLoad.Ready)?.value
    OrderPageLayout(title = "搜索结果", onBack = onBack) { padding ->
        Column(
            modifier = Modifier
                .fillMaxSize()
                .padding(padding)
                .consumeWindowInsets(padding)
                .imePadding()
                .verticalScroll(rememberScrollState())
                .padding(start = 12.dp, end = 12.dp, bottom = 14.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            OutlinedTextField(
                value = keyword,
                onValueChange = { keyword = it },
                modifier = Modifier.fillMaxWidth(),
                placeholder = { Text("搜索订单") },
                leadingIcon = { Icon(Icons.Default.Search, contentDescription = null) },
                singleLine = true,
                shape = MaterialTheme.shapes.medium,
                keyboardOptions = KeyboardOptions(imeAction = ImeAction.Search),
                keyboardActions = KeyboardActions(onSearch = { current = current.applyKeywordSearch(keyword) }),
            )
            if (result == null) OrderRequestFeedback(load.first, load.second) else {
                OrderList(result.orders, inCenter = false, onOpenOrder = onOpenOrder)
            }
        }
    }
}
