/*
 * Draws the body of a notice dialog. It shows a title, a short accent bar, a scrollable message
 * and one or two action buttons, all over a stretched background image. It is an extension on
 * BoxWithConstraintsScope so it can read the caller's maxWidth and maxHeight and size the card to
 * them. The caller supplies every string and both callbacks, and the only state kept here is the
 * message's scroll position. The buttons only invoke the given lambdas, so closing the dialog is
 * up to the caller.
 */
package com.sysalio.quizreward.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.Image
import androidx.compose.foundation.verticalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.sysalio.quizreward.R

@Composable
fun BoxWithConstraintsScope.ReferenceNoticeDialogContent(
    title: String,
    message: String,
    dismissText: String?,
    onDismissAction: () -> Unit,
    onConfirm: () -> Unit,
    confirmText: String
) {
    // The card is kept 24.dp shorter than the space offered, and clipping to the rounded shape
    // also trims the background image's corners. For width, a 360.dp wide space gives 328.dp,
    // while a 500.dp space hits the 380.dp cap.
    Box(
        modifier = Modifier
            // Fit inside the available space, but never wider than 380.dp
            .width(minOf(maxWidth - 32.dp, 380.dp))
            .heightIn(max = maxHeight - 24.dp)
            .clip(RoundedCornerShape(22.dp)),
        contentAlignment = Alignment.TopStart
    ) {
        // matchParentSize gives the image the card's size without adding to it, so the column
        // alone decides the height and FillBounds stretches the picture to fit.
        Image(
            painter = painterResource(id = R.drawable.ref_dialog_bg),
            contentDescription = null,
            modifier = Modifier.matchParentSize(),
            contentScale = ContentScale.FillBounds
        )

        Column(
            modifier = Modifier.padding(24.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
        ) {
            Text(
                text = title,
                color = referenceText,
                fontSize = 21.sp,
                fontWeight = FontWeight.Bold
            )

            Box(
                modifier = Modifier
                    .padding(top = 14.dp)
                    .width(42.dp)
                    .height(4.dp)
                    .background(referenceOrange)
            )

            // With fill = false the message takes only the height it needs. Once the card reaches
            // its height cap, it shrinks to the space left after the title, bar and buttons and
            // scrolls, so the buttons stay on screen.
            Text(
                text = message,
                modifier = Modifier
                    .weight(weight = 1f, fill = false)
                    .padding(top = 16.dp)
                    .verticalScroll(rememberScrollState()),
                color = Color(0xFF666666),
                fontSize = 15.sp,
                lineHeight = 23.sp
            )

            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(top = 20.dp),
                horizontalArrangement = Arrangement.spacedBy(10.dp),
                verticalAlignment = Alignment.Top
            ) {
                // The dismiss button is only shown when a label is given
                if (!dismissText.isNullOrBlank()) {
                    // isNullOrBlank also hides the button for a whitespace-only label, and the
                    // check smart-casts dismissText to non-null for the Text below.
                    CompactActionButton(
                        onClick = onDismissAction,
                        modifier = Modifier
                            .weight(1f)
                            .heightIn(min = 48.dp),
                        colors = ButtonDefaults.buttonColors(
                            containerColor = Color(0xFFEFEFEF),
                            contentColor = Color(0xFF666666)
                        )
                    ) {
                        Text(text = dismissText)
                    }
                }
                // Both buttons weigh 1f, so they split the row equally, and when shown alone the
                // confirm button spans the full width.
                CompactActionButton(
                    onClick = onConfirm,
                    modifier = Modifier
                        .weight(1f)
                        .heightIn(min = 48.dp),
                    colors = ButtonDefaults.buttonColors(
                        containerColor = referenceOrange
                    )
                ) {
                    Text(text = confirmText)
                }
            }
        }
    }
}
