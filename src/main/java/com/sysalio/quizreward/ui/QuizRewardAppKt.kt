package com.sysalio.quizreward.ui

import android.content.Intent
import android.widget.Toast
import androidx.activity.ComponentActivity
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ColorFilter
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.compose.LocalLifecycleOwner
import androidx.lifecycle.viewmodel.compose.viewModel
import com.sysalio.idiomguide.AppUpdateManager
import com.sysalio.idiomguide.CommercialDialog
import com.sysalio.idiomguide.LoginActivity
import com.sysalio.idiomguide.MineFriendsActivity
import com.sysalio.idiomguide.MineRecordsActivity
import com.sysalio.idiomguide.PrivacyManager
import com.sysalio.idiomguide.PromotionActivity
import com.sysalio.idiomguide.SessionManager
import com.sysalio.idiomguide.WalletActivity
import com.sysalio.quizreward.R
import com.sysalio.quizreward.ads.HomeGroMoreBanner
import com.sysalio.quizreward.ads.PageGroMoreBanner
import com.sysalio.quizreward.ads.RewardAdGateway
import com.sysalio.quizreward.ads.UnifiedRewardAdGateway
import com.sysalio.quizreward.data.QuizAppState
import com.sysalio.quizreward.data.QuizAppStateFactory
import com.sysalio.quizreward.ui.components.ActionFeedback
import com.sysalio.quizreward.ui.components.DailySignInPrompt
import com.sysalio.quizreward.ui.components.RedPacketReceiptDialog
import com.sysalio.quizreward.ui.components.SignInFeedback
import com.sysalio.quizreward.ui.screens.ClassroomScreen
import com.sysalio.quizreward.ui.screens.CustomerServiceScreen
import com.sysalio.quizreward.ui.screens.FeedbackScreen
import com.sysalio.quizreward.ui.screens.LeaderScreen
import com.sysalio.quizreward.ui.screens.MyCenterScreen
import com.sysalio.quizreward.ui.screens.ProfileScreen
import com.sysalio.quizreward.ui.screens.RewardLobbyScreen
import com.sysalio.quizreward.ui.screens.RulesScreen
import com.sysalio.quizreward.ui.screens.SettingsScreen
import com.sysalio.quizreward.ui.screens.SignInScreen
import com.sysalio.quizreward.ui.screens.TeamScreen
import com.sysalio.quizreward.ui.screens.WalletScreen
import com.sysalio.quizreward.ui.screens.WheelScreen
import com.sysalio.quizreward.ui.theme.brandCream
import com.sysalio.quizreward.ui.theme.brandMuted
import com.sysalio.quizreward.video.ShortDramaCatalog
import kotlinx.coroutines.delay
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

// Full-screen pages that hide the bottom navigation bar.
private const val CLASSROOM = 12
private const val CUSTOMER_SERVICE = 15
private const val LEADER = 13
private const val WHEEL = 14

/**
 * List order sets the on-screen order, not the page number: page 2 sits before page 1. Page 11 has
 * no screen and only shows a toast.
 */
private val tabs = listOf(
    RootTab(0, "\u7ea2\u5305\u7fa4", R.drawable.ic_nav_packet_a),
    RootTab(2, "\u9080\u8bf7", R.drawable.ic_nav_invite_a),
    RootTab(1, "\u798f\u5229", R.drawable.ic_nav_welfare),
    RootTab(10, "\u77ed\u5267", R.drawable.ic_nav_drama_a),
    RootTab(11, "\u6e38\u620f", R.drawable.ic_nav_game),
    RootTab(3, "\u6211\u7684", R.drawable.ic_nav_mine_a)
)

@Composable
fun QuizRewardApp(activity: ComponentActivity) {
    // Remembered per activity so recomposition does not build a new ad gateway. viewModel() only
    // uses the factory when no instance exists yet for this owner.
    val factory = remember(activity) {
        val gateway: RewardAdGateway = UnifiedRewardAdGateway(activity)
        QuizAppStateFactory(activity.application, gateway)
    }
    val state: QuizAppState = viewModel(factory = factory)
    val lifecycleOwner = LocalLifecycleOwner.current
    // Saveable so the current page and every return target survive rotation and process
    // recreation.
    var selectedTab by rememberSaveable { mutableIntStateOf(0) }
    var profileReturnPage by rememberSaveable { mutableIntStateOf(3) }
    var classroomReturnPage by rememberSaveable { mutableIntStateOf(0) }
    var signReturnPage by rememberSaveable { mutableIntStateOf(3) }
    var dailySignPromptDay by rememberSaveable { mutableStateOf("") }
    var dailySignPromptVisible by rememberSaveable { mutableStateOf(false) }

    // Back returns each sub-page to the page it was opened from; on the home page it asks before exiting.
    BackHandler {
        when {
            // While a reward ad is being checked, Back is swallowed completely, so it neither
            // navigates nor shows the exit dialog.
            state.adLoading -> {
                Toast.makeText(
                    activity,
                    "\u5e7f\u544a\u5956\u52b1\u6b63\u5728\u6838\u9a8c\uff0c\u8bf7\u7a0d\u5019\uff1b\u4e0d\u4f1a\u56e0\u8fd4\u56de\u800c\u9000\u51fa\u767b\u5f55",
                    Toast.LENGTH_SHORT
                ).show()
            }
            // The profile page has two entry points (2, 3 or 7), so it goes back to whichever one
            // opened it.
            selectedTab == 9 -> selectedTab = profileReturnPage
            selectedTab == CLASSROOM -> selectedTab = classroomReturnPage
            selectedTab == CUSTOMER_SERVICE -> selectedTab = 3
            selectedTab == WHEEL -> selectedTab = 1
            selectedTab == 5 -> selectedTab = signReturnPage
            // Anything else goes one level up: pages 4 to 8 return to tab 3, and other pages such
            // as 1, 2, 10 and LEADER return to 0. The specific cases above must stay first, or
            // pages 5 and 9 would lose their saved return page.
            selectedTab != 0 -> selectedTab = if (selectedTab in 4..9) 3 else 0
            else -> {
                // On the home page, leaving always needs confirmation, and only the confirm action
                // finishes the activity.
                CommercialDialog.show(
                    activity,
                    "\u9000\u51fa\u5e94\u7528\uff1f",
                    "\u767b\u5f55\u72b6\u6001\u4f1a\u4fdd\u7559\uff1b\u5df2\u5b8c\u6210\u5e7f\u544a\u7684\u5956\u52b1\u4ecd\u4ee5\u670d\u52a1\u5668\u6838\u9a8c\u7ed3\u679c\u4e3a\u51c6\u3002",
                    "\u9000\u51fa",
                    "\u7ee7\u7eed\u4f7f\u7528",
                    true,
                    { activity.finish() },
                    null
                )
            }
        }
    }

    // Read from PrivacyManager once, then kept in step by the rules-page toggle, which writes both
    // places.
    var personalizedAdsEnabled by remember { mutableStateOf(PrivacyManager.isPersonalizedAdsEnabled(activity)) }
    val openWallet = { activity.startActivity(Intent(activity, WalletActivity::class.java)); Unit }
    val openPromotion = { activity.startActivity(Intent(activity, PromotionActivity::class.java)); Unit }
    // The key string picks which legal document openLegal shows.
    val openAgreement = { openLegal(activity, "agreement") }
    val openPrivacy = { openLegal(activity, "privacy") }
    val openChildrenPrivacy = { openLegal(activity, "children") }

    // Re-registers if the lifecycle owner changes and removes the observer on dispose. A pause
    // followed by a stop calls onBackgrounded twice, so it has to tolerate repeat calls.
    DisposableEffect(lifecycleOwner) {
        val observer = LifecycleEventObserver { _, event ->
            when {
                event == Lifecycle.Event.ON_PAUSE -> state.onBackgrounded()
                event == Lifecycle.Event.ON_STOP -> state.onBackgrounded()
                event == Lifecycle.Event.ON_RESUME -> state.onForegrounded()
            }
        }
        lifecycleOwner.lifecycle.addObserver(observer)
        onDispose { lifecycleOwner.lifecycle.removeObserver(observer) }
    }

    val dismissDailySignPrompt = {
        dailySignPromptVisible = false
        state.clearStatus()
    }
    // The daily sign-in prompt is offered at most once per calendar day.
    LaunchedEffect(state.loading, state.profile.userId, state.profile.signedToday) {
        if (!state.loading && state.profile.userId.isNotBlank()) {
            // Today's date is formatted in the device's default time zone. The stored day survives
            // recreation, so rotating does not re-offer the prompt.
            val today = SimpleDateFormat("yyyy-MM-dd", Locale.CHINA).format(Date())
            if (dailySignPromptDay != today) {
                dailySignPromptDay = today
                dailySignPromptVisible = !state.profile.signedToday
            }
        }
    }

    // If the user signs in while the prompt is open, it stays up 1.3 s so the result is seen, then
    // closes and clears the status.
    LaunchedEffect(state.profile.signedToday, dailySignPromptVisible) {
        if (dailySignPromptVisible && state.profile.signedToday) {
            delay(1300)
            dismissDailySignPrompt()
        }
    }

    // The receipt dialog's second action jumps to the lobby, tab 0.
    state.redPacketReceipt?.let { receipt ->
        RedPacketReceiptDialog(
            receipt,
            state::dismissRedPacketReceipt,
            {
                selectedTab = 0
            }
        )
    }

    // The prompt yields to the newcomer and receipt dialogs but keeps its visible flag, so it
    // appears once they close.
    if (dailySignPromptVisible && !state.newcomerDialogVisible && state.redPacketReceipt == null) {
        DailySignInPrompt(state = state, onDismiss = dismissDailySignPrompt)
    }

    // Status feedback waits while any dialog is up. The message stays in state until clearStatus
    // runs, so it is not lost.
    if (!dailySignPromptVisible && !state.newcomerDialogVisible && state.redPacketReceipt == null) {
        // The two sign-in results get the sign-in feedback with the day count, and every other
        // message gets the generic one.
        state.statusMessage?.let { message ->
            if (message == "\u7b7e\u5230\u6210\u529f" || message == "\u8865\u7b7e\u6210\u529f") SignInFeedback(message, state.profile.signDays, state::clearStatus) else ActionFeedback(message, state::clearStatus)
        }
    }

    Scaffold(
        topBar = { if (selectedTab in 4..6) {
            FuyunTopBar(
                selectedTab,
                if (selectedTab > 3) {{ selectedTab = if (selectedTab == 5) signReturnPage else 3 }} else null
            )
        } },
        bottomBar = {
            if (selectedTab !in listOf(CLASSROOM, LEADER, WHEEL, CUSTOMER_SERVICE) && selectedTab !in 4..9) Column(
                modifier = Modifier.fillMaxWidth().background(Color.White).navigationBarsPadding(),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start
            ) {
                // Tabs 1 to 3 carry a banner above the navigation row, while tabs 0 and 10 have
                // none.
                when (selectedTab) {
                    1 -> HomeGroMoreBanner()
                    2 -> PageGroMoreBanner("YOUR_INVITE_BANNER_CODE_ID")
                    3 -> PageGroMoreBanner("YOUR_MINE_BANNER_CODE_ID")
                }
                Box(Modifier.fillMaxWidth().height(1.dp).background(Color(0xFFEFF0F3)))
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .background(Color.White)
                        .padding(horizontal = 6.dp)
                        .heightIn(min = 56.dp),
                    horizontalArrangement = Arrangement.Start,
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    tabs.forEach { tab ->
                        val selected = selectedTab == tab.page
                        // Tapping page 11 never changes selectedTab, and the content 'when' has no
                        // branch for it anyway.
                        Column(
                            modifier = Modifier
                                .weight(1f)
                                .heightIn(min = 56.dp)
                                .clip(RoundedCornerShape(8.dp))
                                .clickable { if (tab.page == 11) Toast.makeText(activity, "\u6e38\u620f\u656c\u8bf7\u671f\u5f85", Toast.LENGTH_SHORT).show() else selectedTab = tab.page }
                                .padding(vertical = 5.dp),
                            horizontalAlignment = Alignment.CenterHorizontally
                        ) {
                            Image(
                                painter = painterResource(tab.icon),
                                contentDescription = tab.label,
                                modifier = Modifier.size(24.dp),
                                colorFilter = ColorFilter.tint(if (selected) Color(0xFFEA493C) else Color(0xFF818895))
                            )
                            Spacer(Modifier.height(3.dp))
                            Text(
                                tab.label,
                                color = if (selected) Color(0xFFEA493C) else brandMuted,
                                fontSize = 10.sp,
                                lineHeight = 14.sp,
                                fontWeight = if (selected) FontWeight.Bold else FontWeight.Medium,
                                maxLines = 1
                            )
                        }
                    }
                }
            } else Box(
                modifier = Modifier
                    .navigationBarsPadding(),
                contentAlignment = Alignment.TopStart
            ) {
                // Full-screen pages and sub-pages drop the navigation row and keep only the home
                // banner.
                HomeGroMoreBanner()
            }
        },
        containerColor = brandCream
    ) { padding ->
        Column(modifier = Modifier.padding(padding)) {
            when (selectedTab) {
                0 -> RewardLobbyScreen(
                    state = state,
                    onWallet = openWallet,
                    onShop = { classroomReturnPage = 0; selectedTab = CLASSROOM },
                    onLeaders = { selectedTab = LEADER }
                )
                1 -> SignInScreen(
                    state = state,
                    onWallet = openWallet,
                    onPrize = { selectedTab = WHEEL }
                )
                2 -> TeamScreen(
                    state = state,
                    onPromotion = openPromotion,
                    onProfile = { profileReturnPage = selectedTab; selectedTab = 9 }
                )
                3 -> MyCenterScreen(
                    state,
                    openWallet,
                    { selectedTab = 2 },
                    { activity.startActivity(Intent(activity, MineFriendsActivity::class.java)) },
                    { activity.startActivity(Intent(activity, MineRecordsActivity::class.java)) },
                    { classroomReturnPage = 3; selectedTab = CLASSROOM },
                    { selectedTab = CUSTOMER_SERVICE },
                    { signReturnPage = 3; selectedTab = 5 },
                    { selectedTab = 8 },
                    openAgreement,
                    openPrivacy,
                    { selectedTab = 7 },
                    { profileReturnPage = selectedTab; selectedTab = 9 }
                )
                4 -> WalletScreen(state = state, onWallet = openWallet)
                5 -> SignInScreen(state = state)
                6 -> RulesScreen(
                    personalizedAdsEnabled = personalizedAdsEnabled,
                    onPersonalizedAdsChange = { enabled ->
                        PrivacyManager.setPersonalizedAdsEnabled(activity, enabled)
                        personalizedAdsEnabled = enabled
                        Toast.makeText(activity, if (enabled) "\u4e2a\u6027\u5316\u5e7f\u544a\u63a8\u8350\u5df2\u5f00\u542f" else "\u4e2a\u6027\u5316\u5e7f\u544a\u63a8\u8350\u5df2\u5173\u95ed", Toast.LENGTH_SHORT).show()
                    },
                    onAgreement = openAgreement,
                    onPrivacy = openPrivacy,
                    onChildrenPrivacy = openChildrenPrivacy,
                    onUpdate = { AppUpdateManager.check(activity, true) },
                    onDeleteAccount = { confirmAccountDeletion(activity) },
                    onLogout = {
                        CommercialDialog.show(
                            activity,
                            "\u9000\u51fa\u5f53\u524d\u8d26\u53f7",
                            "\u9000\u51fa\u540e\u5c06\u8fd4\u56de\u5fae\u4fe1\u6388\u6743\u767b\u5f55\u9875\uff0c\u672c\u673a\u4fdd\u5b58\u7684\u767b\u5f55\u72b6\u6001\u4f1a\u88ab\u6e05\u9664\u3002",
                            "\u786e\u8ba4\u9000\u51fa",
                            "\u53d6\u6d88",
                            true,
                            {
                                // The stored session is cleared before the login page starts.
                                // CLEAR_TASK drops this task, so Back cannot reach the logged-out
                                // screens.
                                SessionManager(activity).clear()
                                activity.startActivity(
                                    Intent(activity, LoginActivity::class.java)
                                        .putExtra("force_login", true)
                                        .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK)
                                )
                                activity.finish()
                            },
                            null
                        )
                    }
                )
                // Goes home to whichever page opened the classroom, either 0 or 3.
                CLASSROOM -> ClassroomScreen(groupUrl = state.profile.groupUrl, onHome = { selectedTab = classroomReturnPage })
                LEADER -> LeaderScreen(onBack = { selectedTab = 0 })
                WHEEL -> WheelScreen(state = state, onBack = { selectedTab = 1 })
                10 -> ShortDramaCatalog()
                7 -> SettingsScreen(
                    state,
                    { selectedTab = 3 },
                    { profileReturnPage = 7; selectedTab = 9 },
                    { AppUpdateManager.check(activity, true) },
                    openAgreement,
                    openPrivacy,
                    openChildrenPrivacy,
                    { selectedTab = 6 },
                    {
                        CommercialDialog.show(
                            activity,
                            "\u9000\u51fa\u5f53\u524d\u8d26\u53f7",
                            "\u9000\u51fa\u540e\u5c06\u8fd4\u56de\u767b\u5f55\u9875\u3002",
                            "\u786e\u8ba4\u9000\u51fa",
                            "\u53d6\u6d88",
                            true,
                            {
                                // Same logout sequence as on the rules page, with only the dialog
                                // text differing.
                                SessionManager(activity).clear()
                                activity.startActivity(
                                    Intent(activity, LoginActivity::class.java)
                                        .putExtra("force_login", true)
                                        .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK)
                                )
                                activity.finish()
                            },
                            null
                        )
                    },
                    { confirmAccountDeletion(activity) }
                )
                CUSTOMER_SERVICE -> CustomerServiceScreen(onBack = { selectedTab = 3 })
                8 -> FeedbackScreen(state = state, onBack = { selectedTab = 3 })
                9 -> ProfileScreen(state = state, onBack = { selectedTab = profileReturnPage })
                else -> Unit
            }
        }
    }
}
