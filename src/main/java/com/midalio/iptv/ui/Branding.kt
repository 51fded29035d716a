package com.midalio.iptv.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.midalio.iptv.ui.theme.FazaBlue
import com.midalio.iptv.ui.theme.FazaDark
import com.midalio.iptv.ui.theme.FazaYellow

/** Small badge with the brand's play triangle, shown in front of the wordmark. */
@Composable
fun AppIconMark(size: Dp = 32.dp) {
    Box(
        modifier = Modifier
            .size(size)
            .clip(CircleShape)
            .background(FazaDark),
        contentAlignment = Alignment.Center,
    ) {
        Text(
            text = "▶",
            color = FazaYellow,
            fontSize = (size.value * 0.46f).sp,
            fontWeight = FontWeight.Bold,
        )
    }
}

/** The “MidaLio IPTV” wordmark with its app icon (play triangle in a dark circle). */
@Composable
fun BrandLogo(
    modifier: Modifier = Modifier,
    fontSize: Int = 22,
    iconSize: Dp = 32.dp,
) {
    Row(
        modifier = modifier,
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.Start,
    ) {
        AppIconMark(iconSize)
        Spacer(Modifier.width(8.dp))
        // FlowRow lets "IPTV" wrap below "MidaLio" when the row is too narrow, instead of being cut
        // off. spacedBy puts a 5.dp gap between the words on a shared line.
        androidx.compose.foundation.layout.FlowRow(
            horizontalArrangement = Arrangement.spacedBy(5.dp),
        ) {
            Text("MidaLio", color = FazaBlue, fontSize = fontSize.sp, fontWeight = FontWeight.Bold)
            Text("IPTV", color = Color.White, fontSize = fontSize.sp, fontWeight = FontWeight.Bold)
        }
    }
}
