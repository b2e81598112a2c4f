/*
 * Draws a themed modal dialog in Compose: a rounded gradient panel with a tilted card behind it,
 * an optional check mark, a title, a caller-supplied body and a row of one or two buttons.
 * GroupDialog owns the window, the sizing and the button row. Callers fill the body through the
 * content slot, where DialogMetric can lay out label and value pairs. Both buttons are drawn by
 * the private DialogAction. Confirm calls onConfirm, while cancel, back presses and outside taps
 * all call onDismiss.
 */
package com.sysalio.quizreward.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.ProvideTextStyle
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.SideEffect
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.LocalView
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import androidx.compose.ui.window.DialogWindowProvider

val DialogBlue = Color(0xFF1677FF)

/**
 * These inks are shared by GroupDialog's body style and DialogMetric's label, so metric rows match
 * the surrounding body text.
 */
private val DialogTitleInk = Color(0xFF51271E)
private val DialogBodyInk = Color(0xFF735449)

/**
 * When cancel is null, no cancel button is drawn and the confirm button takes the whole row. When
 * enabled is false, only the confirm button is greyed out and made unclickable.
 */
@Composable
fun GroupDialog(
    title: String,
    confirm: String,
    onConfirm: () -> Unit,
    onDismiss: () -> Unit,
    cancel: String? = null,
    dismissEnabled: Boolean = true,
    centerText: Boolean = false,
    enabled: Boolean = true,
    scrollBody: Boolean = true,
    showCheck: Boolean = false,
    content: @Composable ColumnScope.() -> Unit
) {
    val configuration = LocalConfiguration.current
    // The width is 86% of the screen, capped at 420dp. A 360dp screen gives 309.6dp, and a 600dp
    // screen gives 516dp, which is cut to 420dp.
    val dialogWidth = (configuration.screenWidthDp.dp * 0.86f).coerceAtMost(420.dp)
    val cardShape = RoundedCornerShape(22.dp)
    val cardGradient = Brush.verticalGradient(
        listOf(
            Color(0xFFFFF0E1),
            Color(0xFFFFFCF7),
            Color(0xFFFFFFFF)
        )
    )

    // usePlatformDefaultWidth = false lets the explicit dialogWidth below apply instead of the
    // platform's default dialog width.
    Dialog(
        onDismissRequest = onDismiss,
        properties = DialogProperties(
            usePlatformDefaultWidth = false
        )
    ) {
        // The safe cast yields null when the view's parent is not a DialogWindowProvider, and then
        // no dim is set. SideEffect reapplies the 0.5 dim after every successful composition.
        val dialogWindow = (LocalView.current.parent as? DialogWindowProvider)?.window
        SideEffect { dialogWindow?.setDimAmount(0.5f) }

        // The panel may grow to 85% of the screen height. The backing Box uses matchParentSize, so
        // it takes the Column's size without changing the measured size, and it is drawn first, so
        // it sits underneath.
        Box(
            modifier = Modifier
                .width(dialogWidth)
                .heightIn(max = configuration.screenHeightDp.dp * 0.85f)
                .padding(horizontal = 5.dp),
            contentAlignment = Alignment.TopStart
        ) {
            // Tilted backing card drawn behind the dialog panel
            Box(
                modifier = Modifier
                    .matchParentSize()
                    .padding(start = 4.dp, top = 8.dp, bottom = 2.dp)
                    .graphicsLayer { rotationZ = -3f }
                    .background(Color(0xB3F7C5A8), cardShape)
                    .border(1.dp, Color(0x80FFFFFF), cardShape)
            )

            // clip comes before background so the gradient is cut to the rounded shape, and the
            // border follows the same shape.
            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .clip(cardShape)
                    .background(cardGradient)
                    .border(1.dp, Color(0xFFFFF7ED), cardShape)
            ) {
                // A check mark above the title marks a confirmation or a completed action.
                if (showCheck) Text(
                    text = "✓",
                    modifier = Modifier.fillMaxWidth().padding(top = 18.dp),
                    color = Color(0xFFD95743),
                    fontSize = 26.sp,
                    fontWeight = FontWeight.Bold,
                    textAlign = TextAlign.Center
                )
                // The top padding shrinks from 23dp to 4dp when the check mark is shown, because
                // the mark already adds 18dp of its own padding above.
                Text(
                    text = title,
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(start = 16.dp, end = 16.dp, top = if (showCheck) 4.dp else 23.dp),
                    color = DialogTitleInk,
                    fontSize = 20.sp,
                    fontWeight = FontWeight.Bold,
                    textAlign = TextAlign.Center
                )

                // rememberScrollState is only called when scrollBody is true. If the flag changes
                // between compositions, the scroll position starts over.
                val scrollModifier = if (scrollBody) {
                    Modifier.verticalScroll(rememberScrollState())
                } else {
                    Modifier
                }

                // weight(1f, fill = false) measures the body after the title and button row. It
                // limits the body to the height left under the 85% cap, while letting it shrink to
                // fit short content. This keeps the buttons on screen. Applying the weight before
                // verticalScroll gives the scroll container a bounded height.
                Column(
                    modifier = Modifier
                        .fillMaxWidth()
                        .weight(1f, fill = false)
                        .then(scrollModifier)
                        .padding(horizontal = 19.dp, vertical = 13.dp),
                    verticalArrangement = Arrangement.spacedBy(9.dp)
                ) {
                    // Any Text in content that sets no style of its own picks up this colour, size
                    // and line height. centerText switches the alignment for the whole body.
                    ProvideTextStyle(
                        TextStyle(
                            color = DialogBodyInk,
                            fontSize = 15.sp,
                            textAlign = if (centerText) TextAlign.Center else TextAlign.Start,
                            lineHeight = 23.sp
                        )
                    ) {
                        content()
                    }
                }

                val buttonShape = RoundedCornerShape(15.dp)
                // Both buttons use weight(1f), so with cancel shown each takes half of the row
                // minus the 10dp gap.
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(start = 20.dp, end = 20.dp, bottom = 20.dp),
                    horizontalArrangement = Arrangement.spacedBy(10.dp),
                    verticalAlignment = Alignment.Top
                ) {
                    if (cancel != null) {
                        // Cancel calls onDismiss, the same callback used for back presses and
                        // outside taps; dismissEnabled can turn it off while work runs.
                        DialogAction(
                            label = cancel,
                            color = Color(0xFF805747),
                            enabled = dismissEnabled,
                            action = onDismiss,
                            modifier = Modifier
                                .weight(1f)
                                .clip(buttonShape)
                                .background(Color(0xFFF5E8E1))
                        )
                    }

                    // When confirm is disabled, a flat background and a muted label replace the
                    // red gradient and white text. DialogAction also turns off the click.
                    val confirmBackground = if (enabled) {
                        Modifier.background(Brush.horizontalGradient(listOf(Color(0xFFD95743), Color(0xFFB83C31))))
                    } else {
                        Modifier.background(Color(0xFFF2E8E2))
                    }
                    DialogAction(
                        label = confirm,
                        color = if (enabled) Color.White else Color(0xFF92796E),
                        enabled = enabled,
                        action = onConfirm,
                        modifier = Modifier
                            .weight(1f)
                            .clip(buttonShape)
                            .then(confirmBackground)
                    )
                }
            }
        }
    }
}

/**
 * The label takes the remaining width with weight(1f) and wraps if long. The value keeps its
 * natural width at the end of the row.
 */
@Composable
fun DialogMetric(label: String, value: String) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .background(Color(0xFFFFF1E6), RoundedCornerShape(12.dp))
            .padding(horizontal = 12.dp, vertical = 8.dp),
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        Text(
            text = label,
            modifier = Modifier.weight(1f),
            color = DialogBodyInk,
            fontSize = 14.sp,
            textAlign = TextAlign.Start
        )
        Text(
            text = value,
            color = Color(0xFFAE3D2F),
            fontSize = 17.sp,
            fontWeight = FontWeight.Bold,
            textAlign = TextAlign.End
        )
    }
}

/**
 * The caller's modifier comes first, so weight, clip and background are applied before clickable,
 * and the press ripple stays inside the clipped button shape. The 48dp minimum height sets the
 * touch target. Padding is applied after clickable, so the padded area still responds to taps.
 * Role.Button exposes the Box to accessibility services as a button.
 */
@Composable
private fun DialogAction(
    label: String,
    color: Color,
    enabled: Boolean,
    action: () -> Unit,
    modifier: Modifier
) {
    Box(
        modifier = modifier
            .heightIn(min = 48.dp)
            .clickable(enabled = enabled, role = Role.Button, onClick = action)
            .padding(horizontal = 5.dp, vertical = 9.dp),
        contentAlignment = Alignment.Center
    ) {
        Text(
            text = label,
            color = color,
            fontSize = 16.sp,
            textAlign = TextAlign.Center
        )
    }
}
