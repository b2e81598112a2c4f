/*
 * Builds a white, rounded resume row with a small poster, a text column and a trailing prompt. The
 * column holds a fixed label, the series title and state.progressLabel. Tapping anywhere calls
 * shortDramaCatalogOpen, the same call the open action makes.
 */
package com.sysalio.quizreward.video

import android.content.Context
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

// Grid item showing the most recently watched drama; tapping it resumes playback.
@Composable
internal fun LazyGridItemScope.ShortDramaCatalogRecentCard(
    state: ShortDramaCatalogState,
    context: Context,
    recent: ShortDrama,
) {
    // clip comes before background so the white fill gets rounded corners, and clickable comes
    // before padding so the 10 dp inset is tappable too.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(12.dp))
            .background(Color.White)
            .clickable { shortDramaCatalogOpen(state, context, recent) }
            .padding(10.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Fixed 36 by 50 dp poster slot with 5 dp corners; DramaPoster is drawn inside it.
        Box(modifier = Modifier.size(36.dp, 50.dp).clip(RoundedCornerShape(5.dp))) {
            DramaPoster(recent)
        }
        // weight(1f) gives this column the width left after the poster and the trailing prompt, so
        // a long title is cut with an ellipsis rather than pushing the prompt off.
        Column(modifier = Modifier.weight(1f).padding(horizontal = 10.dp)) {
            Text("继续观看", fontSize = 11.sp, color = DramaOrange, lineHeight = 15.sp)
            Text(
                recent.series,
                fontSize = 14.sp,
                fontWeight = FontWeight.SemiBold,
                lineHeight = 20.sp,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
            Text(state.progressLabel(recent), fontSize = 11.sp, color = Color.Gray, lineHeight = 16.sp)
        }
        Text("续播  ›", fontSize = 13.sp, color = DramaOrange)
    }
}
