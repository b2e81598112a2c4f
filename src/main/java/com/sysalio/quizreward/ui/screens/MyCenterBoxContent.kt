/*
 * Builds a profile-centre panel: a background image sized to its surrounding box, with a scrolling
 * column on top holding profile, wallet, invite banner and menu rows. The class receives the
 * profile, app state and every tap callback at construction, and invoke passes them unchanged to
 * those child composables. invoke must be called from inside a BoxWithConstraints content block,
 * because it reads that scope's width and sizes the background to it.
 */
package com.sysalio.quizreward.ui.screens

import android.content.Context
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.sysalio.quizreward.R
import com.sysalio.quizreward.data.QuizAppState
import com.sysalio.quizreward.data.QuizProfile

internal class MyCenterBoxContent(
    private val profile: QuizProfile,
    private val onProfile: () -> Unit,
    private val context: Context,
    private val state: QuizAppState,
    private val claimedToday: Int,
    private val onWallet: () -> Unit,
    private val onSign: () -> Unit,
    private val onInvite: () -> Unit,
    private val onFriends: () -> Unit,
    private val onRecords: () -> Unit,
    private val onClassroom: () -> Unit,
    private val onCustomerService: () -> Unit,
    private val onAgreement: () -> Unit,
    private val onPrivacy: () -> Unit,
    private val onFeedback: () -> Unit,
    private val onSettings: () -> Unit,
) {
    @Composable
    fun invoke(
        scope: BoxWithConstraintsScope,
    ) {
        // Size unit relative to a 360dp-wide layout
        val ui = scope.maxWidth / 360f
        // Drawn first so the LazyColumn, a later child of the same box, lies on top;
        // matchParentSize needs the box scope, hence with(scope), and fills the box without
        // changing its size.
        PanelArt(R.drawable.ling_invite_bg, with(scope) { Modifier.matchParentSize() })
        LazyColumn(
            modifier = Modifier.fillMaxSize(),
            contentPadding = PaddingValues(start = 7.dp, end = 7.dp, bottom = 14.dp),
            verticalArrangement = Arrangement.spacedBy(7.dp),
        ) {
            item {
                // The trailing lambda copies the invite code using the stored context; onProfile
                // is passed on separately.
                MineProfile(profile.avatar, profile.nickname, profile.userId, profile.inviteCode, onProfile) {
                    copyInviteCode(context, profile.inviteCode)
                }
            }
            item {
                // Only the wallet gets ui, which is a Dp unit: on a 720dp-wide box ui is 2dp, on a
                // 360dp box 1dp.
                MineWallet(ui, state.points(), state.money(), claimedToday, profile.signedToday, onWallet, onSign)
            }
            item {
                MineInviteBanner(onInvite)
            }
            item {
                MenuSection(
                    onFriends = onFriends,
                    onRecords = onRecords,
                    onClassroom = onClassroom,
                    onCustomerService = onCustomerService,
                    onAgreement = onAgreement,
                    onPrivacy = onPrivacy,
                    onFeedback = onFeedback,
                    onSettings = onSettings,
                )
            }
        }
    }
}
