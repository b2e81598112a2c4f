package com.sysalio.quizreward.ui.components

import android.graphics.BitmapFactory
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonColors
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.produceState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import com.sysalio.quizreward.data.RedPacketReceipt
import java.net.URL
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

val referenceOrange = Color(0xFFF0602E)
val referenceText = Color(0xFF3D2822)

/** A material3 Button with tighter content padding, for the dialogs' actions. */
@Composable
fun CompactActionButton(
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    enabled: Boolean = true,
    shape: Shape = RoundedCornerShape(24.dp),
    colors: ButtonColors = ButtonDefaults.buttonColors(),
    content: @Composable RowScope.() -> Unit,
) = Button(onClick, modifier, enabled, shape, colors, contentPadding = PaddingValues(horizontal = 12.dp, vertical = 6.dp), content = content)

private val avatarCache = mutableMapOf<String, ImageBitmap>()

/** The avatar at [url] in a circle; the first character of [name] while it loads or when it fails. */
@Composable
fun RemoteAvatar(url: String, name: String, size: Dp, modifier: Modifier = Modifier) {
    val image by produceState(avatarCache[url], url) {
        if (value == null && url.startsWith("http")) {
            value = withContext(Dispatchers.IO) {
                runCatching { URL(url).openStream().use { BitmapFactory.decodeStream(it) }?.asImageBitmap() }.getOrNull()
            }?.also { avatarCache[url] = it }
        }
    }
    Box(modifier.size(size).clip(CircleShape).background(Color(0xFFF6D9C8)), contentAlignment = Alignment.Center) {
        val loaded = image
        if (loaded != null) Image(loaded, name, Modifier.size(size), contentScale = ContentScale.Crop)
        else Text(name.trim().take(1).ifEmpty { "福" }, color = Color(0xFF9A481C), fontSize = (size.value * 0.42f).sp, fontWeight = FontWeight.Bold)
    }
}

/** A red envelope with a gold clasp. */
@Composable
fun RedEnvelopeIllustration(modifier: Modifier) {
    Canvas(modifier) {
        drawRoundRect(Color(0xFFE54A3F), cornerRadius = CornerRadius(size.width * 0.16f))
        drawRoundRect(Color(0xFFC8322D), size = Size(size.width, size.height * 0.38f), cornerRadius = CornerRadius(size.width * 0.16f))
        drawCircle(Color(0xFFFFD58A), radius = size.width * 0.17f, center = Offset(size.width / 2, size.height * 0.38f))
    }
}

/** The receipt after a completed reward ad; its second action goes on to the lobby. */
@Composable
fun RedPacketReceiptDialog(receipt: RedPacketReceipt, onDismiss: () -> Unit, onSecondary: () -> Unit) {
    val value = when {
        receipt.rewardType == "makeup" -> "补签卡 +1"
        receipt.pointsAwarded != null -> "+${receipt.pointsAwarded} 积分"
        else -> "奖励已到账"
    }
    val message = if (receipt.accountRefreshed) "奖励已记入账户" else "奖励已记入账户，刷新后可查看最新余额"
    Dialog(onDismissRequest = onDismiss, properties = DialogProperties(usePlatformDefaultWidth = false)) {
        BoxWithConstraints(contentAlignment = Alignment.Center) {
            ReferenceCreditDialogContent(value, message, "知道了", onDismiss) { onDismiss(); onSecondary() }()
        }
    }
}
