package com.seltarix.app.ui

import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.size
import androidx.compose.material3.IconButton
import androidx.compose.material3.LocalTextStyle
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.LineHeightStyle
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.seltarix.app.R

@Composable
private fun HeroCopy(modifier: Modifier) {
    // Center splits the extra line height evenly above and below the glyphs, and Trim.None keeps
    // that padding on the first and last lines too, so the 5dp gap sits between full line boxes.
    val heroTextStyle =
        LocalTextStyle.current.copy(
            lineHeightStyle =
                LineHeightStyle(
                    alignment = LineHeightStyle.Alignment.Center,
                    trim = LineHeightStyle.Trim.None,
                ),
        )
    Column(
        modifier = modifier,
        verticalArrangement = Arrangement.spacedBy(5.dp),
        horizontalAlignment = Alignment.Start,
    ) {
        // The explicit fontSize and lineHeight override the shared style. A 45sp line over 32sp
        // text leaves 13sp of padding, about 6.5sp on each side.
        Text(
            text = stringResource(R.string.app_name),
            color = Color.White,
            fontSize = 32.sp,
            lineHeight = 45.sp,
            fontWeight = FontWeight.Black,
            letterSpacing = 1.sp,
            style = heroTextStyle,
        )
        Text(
            text = "分享好物，轻松赚佣金",
            color = Color.White,
            fontSize = 15.sp,
            lineHeight = 21.sp,
            fontWeight = FontWeight.Bold,
            letterSpacing = 0.sp,
            style = heroTextStyle,
        )
    }
}

@Composable
private fun HeroArt(modifier: Modifier) {
    // A null description keeps this art out of accessibility. Crop fills the bounds and clips the
    // overflow.
    Image(
        painter = painterResource(R.drawable.h01_hero_art),
        contentDescription = null,
        modifier = modifier,
        contentScale = ContentScale.Crop,
    )
}

@Composable
private fun HeroMessages(
    onOpenMessages: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // 48dp gives the button a full-size tap target.
    IconButton(
        onClick = onOpenMessages,
        modifier = modifier.size(48.dp),
    ) {
    }
}
