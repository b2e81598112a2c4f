/*
 * Builds the content of a reward-credit dialog as a composable lambda that runs inside a
 * BoxWithConstraints scope. The available maxWidth and maxHeight size a rounded card that keeps
 * the receipt artwork's proportions. The artwork fills the card. A column sits on top, inset by
 * fractions of the card height. Inside it, a scrollable area for the value and message takes the
 * spare height above the confirm and dismiss buttons.
 */
package com.sysalio.quizreward.ui.components

import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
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
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.sysalio.quizreward.R

/**
 * Nothing is drawn until the caller invokes the returned lambda inside a BoxWithConstraints.
 * Sizing example: maxWidth 400 dp and maxHeight 700 dp give min(372, 360, 410.6), so the card is
 * 360 by about 596 dp. With maxHeight 500 dp the height bound wins: width about 290 dp and height
 * about 480 dp, which is 20 dp below the available height.
 */
@Composable
internal fun ReferenceCreditDialogContent(
    value: String,
    message: String,
    confirmText: String,
    onConfirm: () -> Unit,
    onDismiss: () -> Unit
): @Composable (BoxWithConstraintsScope.() -> Unit) = {
    // The card keeps the receipt artwork's aspect ratio (height = width * 1.656).
    val cardWidth = minOf(maxWidth - 28.dp, 360.dp, (maxHeight - 20.dp) * 0.6038647f)
    val cardHeight = cardWidth * 1.656f

    Box(
        modifier = Modifier
            .width(cardWidth)
            .height(cardHeight)
            .clip(RoundedCornerShape(22.dp)),
        contentAlignment = Alignment.TopStart
    ) {
        // FillBounds stretches the artwork to exactly the card box, and it is declared first so
        // the column draws over it.
        Image(
            painter = painterResource(R.drawable.ref_reward_receipt),
            contentDescription = "领取成功",
            contentScale = ContentScale.FillBounds,
            modifier = Modifier.matchParentSize()
        )
        // The padding scales with card height, so the text stays in the same band of the artwork
        // at any size. A 596 dp card gets about 256 dp top and 77 dp bottom.
        Column(
            modifier = Modifier
                .fillMaxSize()
                .padding(
                    start = 28.dp,
                    top = cardHeight * 0.43f,
                    end = 28.dp,
                    bottom = cardHeight * 0.13f
                ),
            horizontalAlignment = Alignment.CenterHorizontally,
            verticalArrangement = Arrangement.Top
        ) {
            // weight(1f) gives this column only the height left after the buttons. Scrolling then
            // keeps a long message from pushing the buttons out of the card.
            Column(
                modifier = Modifier
                    .weight(1f)
                    .verticalScroll(rememberScrollState()),
                horizontalAlignment = Alignment.CenterHorizontally,
                verticalArrangement = Arrangement.Top
            ) {
                Text(
                    text = value,
                    color = Color(0xFFFFE797),
                    fontSize = 31.sp,
                    fontWeight = FontWeight.ExtraBold,
                    textAlign = TextAlign.Center
                )
                Text(
                    text = message,
                    modifier = Modifier.padding(top = 10.dp),
                    color = Color.White,
                    fontSize = 12.sp,
                    textAlign = TextAlign.Center,
                    lineHeight = 19.sp
                )
            }
            // The confirm button spans the padded width, calls onConfirm, and is at least 48 dp
            // tall.
            CompactActionButton(
                onClick = onConfirm,
                modifier = Modifier
                    .fillMaxWidth()
                    .heightIn(min = 48.dp),
                colors = ButtonDefaults.buttonColors(
                    containerColor = Color(0xFFFFE583),
                    contentColor = Color(0xFF9A481C)
                )
            ) {
                Text(text = confirmText)
            }
            // The dismiss label is fixed text, not a parameter, and tapping it calls onDismiss.
            TextButton(
                onClick = onDismiss,
                modifier = Modifier.heightIn(min = 44.dp)
            ) {
                Text(text = "继续推荐")
            }
        }
    }
}
