/*
 * Renders an order flow of four pages and provides shared building blocks for them. OrderScreen
 * keeps one OrderRepository per ApiClient and picks a page composable from the OrderPage value it
 * receives. Pages never change the page themselves; they call onNavigate with the next OrderPage:
 * Center leads to Filter, Filter to Search (carrying the confirmed filter), and Center or Search
 * to Detail (carrying an order id). The internal helpers give a shared scaffold, card, product
 * image and status chip.
 */
package com.seltarix.app.ui.orders

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Card
import androidx.compose.material3.CenterAlignedTopAppBar
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.seltarix.app.R
import com.seltarix.app.network.ApiClient
import com.seltarix.app.orders.OrderImage
import com.seltarix.app.orders.OrderRecord
import com.seltarix.app.orders.OrderRepository
import com.seltarix.app.ui.PromotionBackButton

/**
 * The caller owns navigation state, so this only draws the page it is handed. Only the Center page
 * gets onCenterBack, which may be null. Filter, Search and Detail all get onBack.
 */
@Composable
fun OrderScreen(
    page: OrderPage,
    api: ApiClient,
    onNavigate: (OrderPage) -> Unit,
    onBack: () -> Unit,
    onSupport: () -> Unit,
    onCenterBack: (() -> Unit)? = null,
) {
    // Because this is keyed on api, the same repository survives recomposition and is shared by
    // the Center, Search and Detail pages. Passing a different ApiClient instance builds a new
    // one.
    val repository = remember(api) { OrderRepository(api) }
    // One lambda is shared, so Center and Search open an order's Detail page the same way.
    val openOrder = { orderId: String -> onNavigate(OrderPage.Detail(orderId)) }

    when (page) {
        // Center opens Filter with the default OrderPage.Filter() argument. Confirming a filter
        // moves to Search, so Search reads its filter from the page value rather than from shared
        // state.
        OrderPage.Center -> OrderCenterScreen(
            repository = repository,
            onFilter = { onNavigate(OrderPage.Filter()) },
            onOpenOrder = openOrder,
            onBack = onCenterBack,
        )
        is OrderPage.Filter -> OrderFilterScreen(
            initialFilter = page.filter,
            onBack = onBack,
            onConfirm = { filter -> onNavigate(OrderPage.Search(filter)) },
        )
        is OrderPage.Search -> OrderSearchScreen(
            repository = repository,
            filter = page.filter,
            onBack = onBack,
            onOpenOrder = openOrder,
        )
        is OrderPage.Detail -> OrderDetailScreen(
            repository = repository,
            orderId = page.orderId,
            onBack = onBack,
            onSupport = onSupport,
        )
    }
}

/**
 * Both the app bar and the Scaffold container are transparent, so whatever is drawn behind the
 * page shows through. compactHeader switches to a 51 dp bar, an extra-bold title with 4 dp bottom
 * padding, and PromotionBackButton in place of the standard arrow button.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
internal fun OrderPageLayout(
    title: String,
    onBack: (() -> Unit)? = null,
    actions: @Composable RowScope.() -> Unit = {},
    bottomBar: @Composable () -> Unit = {},
    compactHeader: Boolean = false,
    content: @Composable (PaddingValues) -> Unit,
) {
    Scaffold(
        topBar = {
            CenterAlignedTopAppBar(
                title = {
                    Text(
                        text = title,
                        modifier = Modifier.padding(bottom = if (compactHeader) 4.dp else 0.dp),
                        fontSize = 20.sp,
                        fontWeight = if (compactHeader) FontWeight.ExtraBold else FontWeight.Bold,
                    )
                },
                navigationIcon = {
                    onBack?.let {
                        // This is only reached when onBack is non-null; otherwise the navigation
                        // slot stays empty in both header modes.
                        if (compactHeader) {
                            PromotionBackButton(onClick = it)
                        } else {
                            IconButton(onClick = it) {
                                Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = "返回")
                            }
                        }
                    }
                },
                actions = actions,
                expandedHeight = if (compactHeader) 51.dp else TopAppBarDefaults.TopAppBarExpandedHeight,
                colors = TopAppBarDefaults.topAppBarColors(
                    containerColor = Color.Transparent,
                ),
            )
        },
        bottomBar = bottomBar,
        containerColor = Color.Transparent,
        content = content,
    )
}

/**
 * Draws a full-width card in the theme surface color. Its children sit in a Column with 14 dp
 * padding and 10 dp between them.
 */
@Composable
internal fun OrderSurface(content: @Composable () -> Unit) {
    Card(
        modifier = Modifier.fillMaxWidth(),
        shape = MaterialTheme.shapes.medium,
        colors = CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.surface),
    ) {
        Column(
            modifier = Modifier.fillMaxWidth().padding(14.dp),
            verticalArrangement = Arrangement.spacedBy(10.dp),
            content = { content() },
        )
    }
}

@Composable
internal fun OrderThumbnail(
    order: OrderRecord,
    modifier: Modifier,
) {
    // Each OrderImage maps to a bundled drawable, and an order with no image falls back to the app
    // logo.
    val resource = when (order.image) {
        OrderImage.HEADPHONES -> R.drawable.headphones
        OrderImage.BOTTLE -> R.drawable.bottle
        OrderImage.SKINCARE -> R.drawable.skincare
        OrderImage.BLACK_HEADPHONES -> R.drawable.black_headphones
        OrderImage.EARBUDS -> R.drawable.earbuds
        null -> R.drawable.seltarix_logo
    }
    // The null contentDescription marks the image as decorative. Crop fills whatever size the
    // caller's modifier gives, with corners clipped to 9 dp.
    Image(
        painter = painterResource(resource),
        contentDescription = null,
        modifier = modifier.clip(RoundedCornerShape(9.dp)),
        contentScale = ContentScale.Crop,
    )
}

@Composable
internal fun OrderStatusBadge(
    status: OrderStatus,
    inCenter: Boolean = false,
) {
    // Only PENDING changes with inCenter. In the center view it shows a fixed label instead of
    // status.label.
    val label = if (inCenter && status == OrderStatus.PENDING) "已付款" else status.label
    // Each pair is text color first and background second, used by color and background below. For
    // example, PENDING with inCenter true gives 0xFF16803B text on 0xFFE6F5E9; with inCenter false
    // it uses the theme primary on primaryContainer. SETTLED and INVALID look the same either way.
    val colors = when (status) {
        OrderStatus.PENDING -> if (inCenter) {
            Color(0xFF16803B) to Color(0xFFE6F5E9)
        } else {
            MaterialTheme.colorScheme.primary to MaterialTheme.colorScheme.primaryContainer
        }
        OrderStatus.SETTLED -> Color(0xFF8A4D08) to Color(0xFFFFF2D5)
        OrderStatus.INVALID -> Color(0xFF57535A) to Color(0xFFF0EFF1)
    }
    // maxLines 1 keeps the chip to a single line.
    Text(
        text = label,
        modifier = Modifier
            .background(colors.second, RoundedCornerShape(20.dp))
            .padding(horizontal = 6.dp, vertical = 3.dp),
        color = colors.first,
        fontSize = 11.sp,
        fontWeight = FontWeight.Bold,
        maxLines = 1,
    )
}
