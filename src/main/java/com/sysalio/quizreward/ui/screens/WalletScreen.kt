/*
 * Shows the user's wallet balance and a withdrawal tier row, and both rows call the caller's
 * onWithdraw action. On first composition the screen refreshes the shared app state, then asks
 * ApiClient for the wallet using the session token. The callback results land in two remembered
 * state holders. Until a wallet result arrives, the balance comes from the app profile and the
 * minimum and tier label use fixed fallbacks, so the screen renders at once and recomposes when
 * data lands. A failed request shows its message through ActionFeedback until it is dismissed.
 */
package com.sysalio.quizreward.ui.screens

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.sysalio.idiomguide.ApiClient
import com.sysalio.idiomguide.SessionManager
import com.sysalio.quizreward.R
import com.sysalio.quizreward.data.QuizAppState
import com.sysalio.quizreward.ui.components.ActionFeedback
import com.sysalio.quizreward.ui.theme.BrandActionGradient
import com.sysalio.quizreward.ui.theme.BrandBronzeDark
import com.sysalio.quizreward.ui.theme.BrandCream
import com.sysalio.quizreward.ui.theme.BrandGoldSoft
import com.sysalio.quizreward.ui.theme.BrandMuted
import com.sysalio.quizreward.ui.theme.BrandText

private val WithdrawGradient = BrandActionGradient

@Composable
fun WalletScreen(state: QuizAppState, onWithdraw: () -> Unit) {
    val context = LocalContext.current
    // The token is read once and kept across recompositions, so a token change while the screen
    // stays shown is not picked up here.
    val token = remember { SessionManager(context).getToken() }
    val wallet = remember { mutableStateOf<ApiClient.WalletResult?>(null) }
    val message = remember { mutableStateOf<String?>(null) }

    // Keyed on Unit, so the refresh and wallet fetch run once when the screen enters composition,
    // not on every recomposition; leaving and returning starts them again.
    LaunchedEffect(Unit) {
        state.refresh()
        ApiClient.getWallet(token, object : ApiClient.Callback<ApiClient.WalletResult> {
            override fun onSuccess(result: ApiClient.WalletResult) {
                // Writing the state value triggers recomposition, which replaces the fallback
                // values computed below.
                wallet.value = result
            }

            override fun onError(errMsg: String) {
                // The error text stays set until ActionFeedback's dismiss callback clears it.
                message.value = errMsg
            }
        })
    }

    // Each value falls back on its own when the wallet is not loaded or the field is null. For
    // example, before the fetch a profile balance of 1.5 renders as "1.50" and the minimum as
    // "0.30".
    val currentBalance = wallet.value?.balanceYuan ?: state.profile.balance
    val currentMinimum = wallet.value?.nextMinWithdrawal ?: 0.30
    val currentTier = wallet.value?.withdrawTier ?: "当前提现档位"

    LazyColumn(
        modifier = Modifier
            .fillMaxSize()
            .background(BrandCream)
            .padding(horizontal = 12.dp)
    ) {
        item {
            Column(modifier = Modifier.fillMaxWidth()) {
                // String.format uses the default locale, so the decimal separator follows the
                // device settings.
                Text(
                    "%.2f".format(currentBalance),
                    color = BrandText,
                    fontSize = 22.sp,
                    fontWeight = FontWeight.Bold
                )
                // This menu and the tier row's button call the same onWithdraw callback.
                RewardMenu(text = "提现", modifier = Modifier.fillMaxWidth(), onClick = onWithdraw)
            }
        }
        item {
            RewardTier(
                title = currentTier,
                condition = "%.2f".format(currentMinimum),
                actionText = "提现",
                onClick = onWithdraw
            )
        }
    }
    // The feedback is composed only while a message is set, and dismissing it sets the message
    // back to null.
    message.value?.let { ActionFeedback(it) { message.value = null } }
}

/**
 * Padding is applied after clickable, so the padded area is part of the tap target.
 */
@Composable
internal fun RewardMenu(text: String, modifier: Modifier, onClick: () -> Unit) {
    Text(
        text = text,
        modifier = modifier
            .clickable(onClick = onClick)
            .padding(vertical = 13.dp),
        color = BrandBronzeDark,
        fontSize = 14.sp,
        textAlign = TextAlign.Center
    )
}
/**
 * Lays out an icon badge, a title over a condition line, and an action button. weight(1f) on the
 * text column takes the remaining width, which pushes the button to the row's end.
 */
@Composable
private fun RewardTier(
    title: String,
    condition: String,
    actionText: String,
    onClick: () -> Unit
) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .heightIn(min = 56.dp)
            .padding(horizontal = 12.dp, vertical = 10.dp),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically
    ) {
        Box(
            modifier = Modifier
                .size(36.dp)
                .background(BrandGoldSoft, RoundedCornerShape(11.dp)),
            contentAlignment = Alignment.Center
        ) {
            Image(
                painter = painterResource(R.drawable.icon_wallet_reward),
                contentDescription = null,
                modifier = Modifier.size(24.dp)
            )
        }
        Column(
            modifier = Modifier
                .padding(start = 12.dp)
                .weight(1f)
        ) {
            Text(title, color = BrandText, fontSize = 15.sp, fontWeight = FontWeight.Bold)
            Text(
                condition,
                modifier = Modifier.padding(top = 5.dp),
                color = BrandMuted,
                fontSize = 12.sp,
                lineHeight = 18.sp
            )
        }
        // Clickable comes before the background and padding, so the whole gradient button is
        // tappable. The 48dp minimum height keeps it a usable touch target.
        Box(
            modifier = Modifier
                .clickable(onClick = onClick)
                .heightIn(min = 48.dp)
                .background(WithdrawGradient, RoundedCornerShape(13.dp))
                .padding(horizontal = 13.dp, vertical = 7.dp),
            contentAlignment = Alignment.Center
        ) {
            Text(actionText, color = Color.White, fontSize = 13.sp, fontWeight = FontWeight.Bold)
        }
    }
}
