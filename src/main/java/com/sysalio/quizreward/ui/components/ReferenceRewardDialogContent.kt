/*
 * Shows a reward confirmation dialog. The public ReferenceRewardDialog opens a Compose Dialog,
 * measures the window with BoxWithConstraints and passes its arguments to a private overload of
 * the same name, which draws a rounded card. The card puts a scrollable block of title, value and
 * message above a full-width confirm button and a dismiss text button. The dismiss button and the
 * dialog's own dismiss request both call the same onDismiss.
 */
package com.sysalio.quizreward.ui.components

import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * This is an extension on BoxWithConstraintsScope so the card can read the window's maxWidth and
 * maxHeight.
 */
@Composable
private fun BoxWithConstraintsScope.ReferenceRewardDialog(
    title: String,
    value: String,
    message: String,
    confirmText: String,
    dismissText: String,
    onConfirm: () -> Unit,
    enabled: Boolean,
    onDismiss: () -> Unit,
) {
    // The width leaves an 18dp margin on each side and is capped at 360dp. On a 400dp window, 400
    // - 36 = 364, so the card is 360dp wide; on a 320dp window it is 284dp. The height is capped
    // at the window height minus 24dp.
    Box(
        modifier = Modifier
            .width(minOf(maxWidth - 36.dp, 360.dp))
            .heightIn(max = maxHeight - 24.dp)
            .clip(RoundedCornerShape(24.dp))
            .background(Color(0xFFFFF3E8)),
        contentAlignment = Alignment.TopStart,
    ) {
        Column(
            modifier = Modifier.padding(start = 28.dp, top = 24.dp, end = 28.dp, bottom = 22.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            // weight(1f, fill = false) lets this block take only the height it needs when the text
            // is short. When the text is long, the block shrinks to the space left inside the
            // capped card and scrolls, so the buttons below stay on screen.
            Column(
                modifier = Modifier
                    .weight(1f, fill = false)
                    .verticalScroll(rememberScrollState()),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                Text(
                    text = title,
                    color = Color(0xFF9D3D19),
                    fontSize = 20.sp,
                    fontWeight = FontWeight.Bold,
                    textAlign = TextAlign.Center,
                )
                Text(
                    text = value,
                    modifier = Modifier.padding(top = 10.dp),
                    color = referenceOrange,
                    fontSize = 35.sp,
                    fontWeight = FontWeight.ExtraBold,
                    textAlign = TextAlign.Center,
                )
                Text(
                    text = message,
                    modifier = Modifier.padding(top = 12.dp),
                    color = Color(0xFF8A6958),
                    fontSize = 13.sp,
                    lineHeight = 21.sp,
                    textAlign = TextAlign.Center,
                )
            }
            // Only the confirm button takes the enabled flag; the dismiss button below can always
            // be pressed.
            CompactActionButton(
                onClick = onConfirm,
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(top = 20.dp)
                    .heightIn(min = 50.dp),
                enabled = enabled,
                colors = ButtonDefaults.buttonColors(containerColor = referenceOrange),
            ) {
                Text(confirmText)
            }
            TextButton(
                onClick = onDismiss,
                modifier = Modifier.heightIn(min = 44.dp),
            ) {
                Text(dismissText)
            }
        }
    }
}

@Composable
fun ReferenceRewardDialog(
    title: String,
    valueText: String,
    message: String,
    primaryText: String,
    onPrimary: () -> Unit,
    onDismiss: () -> Unit,
    primaryEnabled: Boolean = true,
    secondaryText: String,
) {
    // usePlatformDefaultWidth = false turns off the platform's dialog width, so the card's own
    // width rule applies.
    Dialog(onDismissRequest = onDismiss, properties = DialogProperties(usePlatformDefaultWidth = false)) {
        BoxWithConstraints(contentAlignment = Alignment.Center) {
            // The parameters are passed on under new names: valueText becomes value, primaryText
            // becomes confirmText, secondaryText becomes dismissText, and primaryEnabled becomes
            // enabled.
            ReferenceRewardDialog(
                title = title, value = valueText, message = message, confirmText = primaryText,
                dismissText = secondaryText, onConfirm = onPrimary, enabled = primaryEnabled, onDismiss = onDismiss,
            )
        }
    }
}
