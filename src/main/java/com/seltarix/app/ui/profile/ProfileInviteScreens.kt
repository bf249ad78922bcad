/*
 * Renders the invite part of the profile area: a landing screen with the invite steps, an invite
 * button and a rules dialog, a code screen with a copy action, a QR image and a share chooser, and
 * two history lists for invitations and rewards. Each screen reads a plain data value passed in
 * and hands actions back through callbacks, such as onNavigate with a ProfilePage target or copy
 * with the code. The only state these composables keep is the rules-dialog flag and the cached QR
 * bitmap.
 */
package com.seltarix.app.ui.profile

import android.content.Intent
import android.graphics.Bitmap
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.List
import androidx.compose.material.icons.filled.Person
import androidx.compose.material.icons.filled.Star
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.FilterQuality
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import com.google.zxing.BarcodeFormat
import com.google.zxing.qrcode.QRCodeWriter
import com.seltarix.app.ui.FeedbackContentDialog

/**
 * Icons are matched to steps by position: the first step gets the person icon, the second the list
 * and the third the star.
 */
private val inviteStepIcons = listOf(Icons.Default.Person, Icons.AutoMirrored.Default.List, Icons.Default.Star)

@Composable
internal fun ProfileInvite(invite: InviteDetails, onNavigate: (ProfilePage) -> Unit) {
    // Held with remember, so the dialog closes again when this composable leaves composition.
    var showRules by remember { mutableStateOf(false) }
    ProfileGradient(Modifier.heightIn(min = 145.dp), ProfileInviteComposables.inviteHeaderBanner)
    ProfileCard {
        Row(Modifier.fillMaxWidth().padding(vertical = 10.dp), horizontalArrangement = Arrangement.spacedBy(6.dp), verticalAlignment = Alignment.Top) {
            // Every step column has the same weight, so the steps split the row evenly; with three
            // steps, each takes a third.
            invite.steps.forEachIndexed { index, step ->
                Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(5.dp), horizontalAlignment = Alignment.CenterHorizontally) {
                    // Steps beyond the known icons fall back to a star
                    Icon(inviteStepIcons.getOrElse(index) { Icons.Default.Star }, null, Modifier.size(26.dp), tint = MaterialTheme.colorScheme.primary)
                    Text(step.title, fontWeight = FontWeight.Bold, textAlign = TextAlign.Center, style = MaterialTheme.typography.titleSmall)
                    Text(step.description, textAlign = TextAlign.Center, style = MaterialTheme.typography.bodySmall)
                }
            }
        }
        ProfileButton("立即邀请", { onNavigate(ProfilePage.InviteCode) })
        TextButton({ showRules = true }, Modifier.align(Alignment.CenterHorizontally), content = ProfileInviteComposables.inviteRulesLabel)
    }
    ProfileCard(topPadding = 6.dp) {
        ProfileMenuRow("我的邀请", Icons.Default.Person) { onNavigate(ProfilePage.Invitations) }
        ProfileMenuRow("奖励明细", Icons.Default.Star) { onNavigate(ProfilePage.Rewards) }
    }
    // The dialog is shown only while the flag is set, and its dismiss callback clears it; blank
    // rules are replaced by a placeholder message.
    if (showRules) FeedbackContentDialog("邀请规则", invite.rules.ifBlank { "暂无邀请规则" }) { showRules = false }
}

@Composable
internal fun ProfileInviteCode(invite: InviteDetails, copy: (String) -> Unit) {
    // The context is read during composition because the share click runs later, outside
    // composable scope, where LocalContext cannot be read.
    val context = LocalContext.current
    ProfileCard {
        // With a blank code, the placeholder is shown and the QR block is skipped, so the encoder
        // is never given an empty string.
        if (invite.code.isBlank()) {
            Text("暂无邀请码", Modifier.fillMaxWidth().padding(vertical = 6.dp), color = MaterialTheme.colorScheme.onSurfaceVariant, textAlign = TextAlign.Center, style = MaterialTheme.typography.bodySmall)
        } else {
            Row(Modifier.fillMaxWidth().clip(MaterialTheme.shapes.medium).background(Color(0xFFFCE8F0)).padding(horizontal = 12.dp, vertical = 5.dp), horizontalArrangement = Arrangement.Center, verticalAlignment = Alignment.CenterVertically) {
                Text(invite.code, color = MaterialTheme.colorScheme.primary, fontWeight = FontWeight.Bold, style = MaterialTheme.typography.headlineSmall)
                TextButton({ copy(invite.code) }, content = ProfileInviteComposables.copyCodeLabel)
            }
            // Keyed on the code, so the bitmap is rebuilt only when the code changes and not on
            // every recomposition.
            val qr = remember(invite.code) {
                // A requested size of zero lets the writer use the smallest matrix for the code,
                // so one matrix cell becomes one pixel.
                val matrix = QRCodeWriter().encode(invite.code, BarcodeFormat.QR_CODE, 0, 0)
                // The pixels are filled row by row: x is index % width and y is index / width;
                // with a width of 25, index 27 maps to x 2, y 1.
                val pixels = IntArray(matrix.width * matrix.height) { index ->
                    if (matrix[index % matrix.width, index / matrix.width]) android.graphics.Color.BLACK else android.graphics.Color.WHITE
                }
                Bitmap.createBitmap(pixels, matrix.width, matrix.height, Bitmap.Config.ARGB_8888).asImageBitmap()
            }
            // FilterQuality.None keeps the module edges sharp when the small bitmap is scaled up
            // to 180dp, rather than blurring them.
            Image(qr, "邀请码二维码", Modifier.align(Alignment.CenterHorizontally).padding(vertical = 24.dp).size(180.dp), filterQuality = FilterQuality.None)
        }
    }
    // The share button appears only when there is text to send.
    if (invite.shareText.isNotBlank()) {
        ProfileButton("分享邀请", {
            // The chooser wraps the send intent, so the user picks the target app on each share.
            context.startActivity(Intent.createChooser(Intent(Intent.ACTION_SEND).apply { type = "text/plain"; putExtra(Intent.EXTRA_TEXT, invite.shareText) }, "分享邀请"))
        })
    }
}

@Composable
internal fun ProfileInvitations(history: InvitationHistory) {
    SummaryMetrics(ProfileMetricItem("累计邀请", "${history.total}人"), ProfileMetricItem("有效邀请", "${history.effective}人"))
    ProfileCard {
        // On an empty list, the loop below draws nothing, so this text is the only content of the
        // card.
        if (history.records.isEmpty()) Text("暂无邀请记录")
        // A divider is drawn before every record except the first, so dividers fall only between
        // rows.
        history.records.forEachIndexed { index, record ->
            if (index > 0) ProfileDivider()
            ProfileRecord(record.nickname, record.timeLabel) {
                // The effective flag picks both the status label and the flag passed to
                // ProfileStatus.
                ProfileStatus(if (record.effective) "已有效" else "待生效", record.effective)
            }
        }
    }
}

@Composable
internal fun ProfileRewards(history: RewardHistory) {
    // All amounts are kept in fen and converted to display text by profileMoney.
    SummaryMetrics(
        ProfileMetricItem("累计奖励", history.totalFen.profileMoney()),
        ProfileMetricItem("待发放", history.pendingFen.profileMoney()),
        ProfileMetricItem("已发放", history.paidFen.profileMoney())
    )
    ProfileCard {
        if (history.records.isEmpty()) Text("暂无奖励记录")
        history.records.forEachIndexed { index, record ->
            if (index > 0) ProfileDivider()
            // Every reward row has the same fixed title, and a plus sign is put in front of the
            // formatted amount.
            ProfileRecord("邀请奖励", record.timeLabel) { ProfileRecordAmount("+${record.amountFen.profileMoney()}") }
        }
    }
}

@Composable
internal fun ProfileFeatureIcon(image: ImageVector, modifier: Modifier = Modifier) {
    // The circle's size comes from the caller's modifier; without one, the Box only wraps the 26dp
    // icon.
    Box(modifier.clip(CircleShape).background(Color(0xFFFCE8F0)), contentAlignment = Alignment.Center) {
        Icon(image, null, Modifier.size(26.dp), tint = MaterialTheme.colorScheme.primary)
    }
}
