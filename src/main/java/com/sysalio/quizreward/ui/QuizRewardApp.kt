/*
 * Hosts the app's single-activity Compose shell, where one saved integer, selectedTab, decides
 * which screen fills the Scaffold and whether the top bar and bottom tab bar appear. The tab bar,
 * the back handler and every screen callback navigate only by assigning that integer, while
 * separate saved "return page" variables remember where the profile, classroom and sign-in
 * sub-pages were opened from. All data comes from a QuizAppState view model built by a factory
 * tied to the activity, and lifecycle events are forwarded to it. Dialogs are layered by priority:
 * red packet receipt, then the daily sign-in prompt, then status feedback. Private extensions open
 * legal pages, run a two-step account deletion through ApiClient and send the user back to login
 * on a cleared task.
 */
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
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.DisposableEffectScope
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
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
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.compose.LocalLifecycleOwner
import androidx.lifecycle.viewmodel.compose.viewModel
import com.sysalio.idiomguide.ApiClient
import com.sysalio.idiomguide.AppUpdateManager
import com.sysalio.idiomguide.CommercialDialog
import com.sysalio.idiomguide.LegalActivity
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
import com.sysalio.quizreward.ads.UnifiedRewardAdGateway
import com.sysalio.quizreward.data.QuizAppState
import com.sysalio.quizreward.data.QuizAppStateFactory
import com.sysalio.quizreward.ui.components.ActionFeedback
import com.sysalio.quizreward.ui.components.DailySignInPrompt
import com.sysalio.quizreward.ui.components.RedEnvelopeIllustration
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
import com.sysalio.quizreward.ui.theme.BrandBronze
import com.sysalio.quizreward.ui.theme.BrandCream
import com.sysalio.quizreward.ui.theme.BrandMuted
import com.sysalio.quizreward.ui.theme.BrandText
import com.sysalio.quizreward.video.ShortDramaCatalog
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlinx.coroutines.delay
import org.json.JSONObject

/*
 * Top bar: shows a back control when a handler is given, the current
 * tab title and subtitle, and a red envelope illustration.
 */
@Composable
private fun FuyunTopBar(selectedTab: Int, onBack: (() -> Unit)? = null) {
    // Both lists are indexed directly by selectedTab, so entry i must describe page i; only pages
    // 0–9 have entries, and the only caller passes pages 4–6.
    val titles = listOf("红包群", "福利", "邀请好友", "个人中心", "我的收益", "每日签到", "帮助与规则", "设置", "意见反馈", "个人资料")
    val subtitles = listOf("完成任务 · 验证到账", "每日签到 · 收获点滴", "邀请好友，一起积累", "账户与常用服务", "每一份收获都有记录", "日积月累，学有所获", "参与规则，清楚了解", "账号与隐私设置", "告诉我们你的建议", "管理个人账号信息")
    Box(
        modifier = Modifier
            .fillMaxWidth()
            .background(BrandCream)
            .statusBarsPadding(),
        contentAlignment = Alignment.TopStart,
    ) {
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = 16.dp, vertical = 8.dp),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // The back control is drawn only when a handler is passed, and its 48 dp box is the
            // touch target rather than the small glyph.
            if (onBack != null) {
                Box(
                    modifier = Modifier
                        .padding(end = 8.dp)
                        .size(48.dp)
                        .clip(RoundedCornerShape(12.dp))
                        .clickable(onClick = onBack),
                    contentAlignment = Alignment.Center,
                ) {
                    Text(text = "‹", color = BrandBronze, fontSize = 29.sp, fontWeight = FontWeight.Bold)
                }
            }
            // weight(1f) gives the title column all remaining width, which pushes the illustration
            // to the far end of the row.
            Column(
                modifier = Modifier.weight(1f),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start,
            ) {
                Text(
                    text = titles[selectedTab],
                    color = BrandText,
                    fontSize = 20.sp,
                    fontWeight = FontWeight.Bold,
                    fontFamily = FontFamily.Serif,
                    letterSpacing = 1.sp,
                )
                Text(
                    text = subtitles[selectedTab],
                    modifier = Modifier.padding(top = 3.dp),
                    color = BrandMuted,
                    fontSize = 11.sp,
                )
            }
            RedEnvelopeIllustration(Modifier.size(32.dp, 38.dp))
        }
    }
}

/**
 * Links one bottom-bar entry to the page number it selects; icon is a drawable resource id passed
 * to painterResource.
 */
private data class RootTab(val page: Int, val label: String, val icon: Int)

// Full-screen pages that hide the bottom navigation bar.
private const val CLASSROOM = 12
/**
 * These ids share one integer space with the literal page numbers 0–11 used in the when branches,
 * so a new page needs a value no branch already uses.
 */
private const val CUSTOMER_SERVICE = 15
private const val LEADER = 13
private const val WHEEL = 14

/**
 * List order is the left-to-right bar order and differs from page order: the second entry selects
 * page 2 and the third selects page 1. Page 11 has no screen; its click shows a toast instead of
 * changing selectedTab.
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
    // Remembered per activity so recomposition does not build a new ad gateway each time;
    // viewModel only calls the factory when no instance exists yet for this owner, otherwise it
    // returns the stored one.
    val factory = remember(activity) {
        QuizAppStateFactory(activity.application, UnifiedRewardAdGateway(activity))
    }
    val state: QuizAppState = viewModel(factory = factory)
    val lifecycleOwner = LocalLifecycleOwner.current
    // rememberSaveable keeps navigation across configuration changes and process recreation.
    // Defaults send profile and sign-in back to page 3 and the classroom back to page 0 until a
    // caller records another origin.
    var selectedTab by rememberSaveable { mutableIntStateOf(0) }
    var profileReturnPage by rememberSaveable { mutableIntStateOf(3) }
    var classroomReturnPage by rememberSaveable { mutableIntStateOf(0) }
    var signReturnPage by rememberSaveable { mutableIntStateOf(3) }
    // Holds the yyyy-MM-dd date on which the prompt was last decided, so the prompt is decided
    // once per day even across recreation.
    var dailySignPromptDay by rememberSaveable { mutableStateOf("") }
    var dailySignPromptVisible by rememberSaveable { mutableStateOf(false) }

    // Back returns each sub-page to the page it was opened from; on the home page it asks before exiting.
    BackHandler {
        // Branch order matters: a running ad reward check swallows Back on every page, the
        // specific sub-pages come next, and the generic fallback comes last.
        when {
            state.adLoading -> {
                Toast.makeText(
                    activity,
                    "\u5e7f\u544a\u5956\u52b1\u6b63\u5728\u6838\u9a8c\uff0c\u8bf7\u7a0d\u5019\uff1b\u4e0d\u4f1a\u56e0\u8fd4\u56de\u800c\u9000\u51fa\u767b\u5f55",
                    Toast.LENGTH_SHORT
                ).show()
            }
            // The profile page has three entry points (2, 3 or 7), so it goes back to whichever one
            // opened it.
            selectedTab == 9 -> selectedTab = profileReturnPage
            // Classroom returns to page 0 or 3 depending on which screen recorded
            // classroomReturnPage before opening it.
            selectedTab == CLASSROOM -> selectedTab = classroomReturnPage
            selectedTab == CUSTOMER_SERVICE -> selectedTab = 3
            selectedTab == WHEEL -> selectedTab = 1
            selectedTab == 5 -> selectedTab = signReturnPage
            // Pages 4–8 land on page 3; page 9 was caught earlier. Everything else that is not
            // home goes to page 0, e.g. page 2, page 10 or LEADER (13).
            selectedTab != 0 -> selectedTab = if (selectedTab in 4..9) 3 else 0
            else -> {
                // Only the home page can leave the app, and only through this confirmation; the
                // confirm action finishes the activity and no cancel action is attached.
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

    // Plain remember, so the flag is read from PrivacyManager once per composition and then
    // updated locally by the toggle instead of being re-read.
    var personalizedAdsEnabled by remember { mutableStateOf(PrivacyManager.isPersonalizedAdsEnabled(activity)) }
    // These launchers start separate activities instead of changing selectedTab, so Back from them
    // returns to the page that was showing.
    val openWallet = { activity.startActivity(Intent(activity, WalletActivity::class.java)) }
    val openPromotion = { activity.startActivity(Intent(activity, PromotionActivity::class.java)) }
    val openAgreement = { activity.openLegal("agreement") }
    val openPrivacy = { activity.openLegal("privacy") }
    val openChildrenPrivacy = { activity.openLegal("children") }

    // Keyed on lifecycleOwner so the observer is re-registered if the owner changes and is removed
    // on dispose. A normal trip to the background emits ON_PAUSE then ON_STOP, so onBackgrounded
    // runs twice; only ON_RESUME calls onForegrounded.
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

    // Clearing the status together with hiding the prompt stops a queued message from popping up
    // as feedback the moment the prompt closes, because feedback shows only while the prompt is
    // hidden.
    val dismissDailySignPrompt = {
        dailySignPromptVisible = false
        state.clearStatus()
    }
    // The daily sign-in prompt is offered at most once per calendar day.
    LaunchedEffect(state.loading, state.profile.userId, state.profile.signedToday) {
        // Runs only after loading ends and a user id is known. Once today's date is stored, later
        // signedToday changes cannot reopen the prompt; on the next day the date differs and
        // visibility becomes !signedToday. The date uses the device time zone.
        if (!state.loading && state.profile.userId.isNotBlank()) {
            val today = SimpleDateFormat("yyyy-MM-dd", Locale.CHINA).format(Date())
            if (dailySignPromptDay != today) {
                dailySignPromptDay = today
                dailySignPromptVisible = !state.profile.signedToday
            }
        }
    }

    // When the user signs in inside the prompt, signedToday flips and the prompt closes after 1300
    // ms; a key change during the delay cancels and restarts the coroutine.
    LaunchedEffect(state.profile.signedToday, dailySignPromptVisible) {
        if (dailySignPromptVisible && state.profile.signedToday) {
            delay(1300)
            dismissDailySignPrompt()
        }
    }

    // Shown whenever the state holds a receipt; the second callback jumps to the home page.
    state.redPacketReceipt?.let { receipt ->
        RedPacketReceiptDialog(
            receipt,
            state::dismissRedPacketReceipt,
            {
                selectedTab = 0
            }
        )
    }

    // The prompt waits until neither the newcomer dialog nor a receipt is showing, so it never
    // stacks on top of them.
    if (dailySignPromptVisible && !state.newcomerDialogVisible && state.redPacketReceipt == null) {
        DailySignInPrompt(state = state, onDismiss = dismissDailySignPrompt)
    }

    if (!dailySignPromptVisible && !state.newcomerDialogVisible && state.redPacketReceipt == null) {
        // Two exact sign-in messages get SignInFeedback with the sign-day count; any other message
        // gets the generic ActionFeedback, and both clear the status when dismissed.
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
                // The tab bar appears only on pages 0–3, 10 and 11. Pages 1–3 add a banner above
                // it, and pages 0 and 10 show none.
                when (selectedTab) {
                    1 -> HomeGroMoreBanner()
                    2 -> PageGroMoreBanner("YOUR_INVITE_BANNER_CODE_ID")
                    3 -> PageGroMoreBanner("YOUR_MINE_BANNER_CODE_ID")
                }
                // A 1 dp line separates the page content from the tab row.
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
                    // Each tab takes an equal weight, so all six share the width. A tab counts as
                    // selected when its page equals selectedTab, and sub-pages match no tab.
                    tabs.forEach { tab ->
                        val selected = selectedTab == tab.page
                        Column(
                            modifier = Modifier
                                .weight(1f)
                                .heightIn(min = 56.dp)
                                .clip(RoundedCornerShape(8.dp))
                                .clickable { if (tab.page == 11) Toast.makeText(activity, "\u6e38\u620f\u656c\u8bf7\u671f\u5f85", Toast.LENGTH_SHORT).show() else selectedTab = tab.page }
                                .padding(vertical = 5.dp),
                            horizontalAlignment = Alignment.CenterHorizontally
                        ) {
                            // The icon tint and label colour both switch on the same selected
                            // flag, and the label doubles as the accessibility description.
                            Image(
                                painter = painterResource(tab.icon),
                                contentDescription = tab.label,
                                modifier = Modifier.size(24.dp),
                                colorFilter = ColorFilter.tint(if (selected) Color(0xFFEA493C) else Color(0xFF818895))
                            )
                            Spacer(Modifier.height(3.dp))
                            Text(
                                tab.label,
                                color = if (selected) Color(0xFFEA493C) else BrandMuted,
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
                // Full-screen pages and sub-pages get no tab bar, only a banner padded above the
                // system navigation bar.
                HomeGroMoreBanner()
            }
        },
        containerColor = BrandCream
    ) { padding ->
        Column(modifier = Modifier.padding(padding)) {
            // Maps each page number to its screen; page 11 and unknown values fall to else and
            // render empty content.
            when (selectedTab) {
                // Records 0 as the classroom origin so both Back and the classroom's onHome return
                // to the lobby.
                0 -> RewardLobbyScreen(
                    state = state,
                    onWithdraw = openWallet,
                    onClassroom = { classroomReturnPage = 0; selectedTab = CLASSROOM },
                    onLeader = { selectedTab = LEADER }
                )
                1 -> SignInScreen(
                    state = state,
                    onWithdraw = openWallet,
                    onWheel = { selectedTab = WHEEL }
                )
                // Stores the current page (2) before opening the profile so its Back returns here.
                2 -> TeamScreen(
                    state = state,
                    onPromotionCenter = openPromotion,
                    onProfile = { profileReturnPage = selectedTab; selectedTab = 9 }
                )
                // Arguments are positional, so their order must match MyCenterScreen's parameter
                // list exactly. The sign-in entry records 3 as its origin before opening page 5.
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
                // Pages 4 and 5 reuse full screens as sub-pages; page 5 omits the withdraw and
                // wheel callbacks that page 1 passes.
                4 -> WalletScreen(state = state, onWithdraw = openWallet)
                5 -> SignInScreen(state = state)
                // The toggle is persisted through PrivacyManager first, then mirrored into local
                // state so the switch redraws at once.
                6 -> RulesScreen(
                    personalizedAdsEnabled = personalizedAdsEnabled,
                    onPersonalizedAdsChanged = { enabled ->
                        PrivacyManager.setPersonalizedAdsEnabled(activity, enabled)
                        personalizedAdsEnabled = enabled
                        Toast.makeText(activity, if (enabled) "\u4e2a\u6027\u5316\u5e7f\u544a\u63a8\u8350\u5df2\u5f00\u542f" else "\u4e2a\u6027\u5316\u5e7f\u544a\u63a8\u8350\u5df2\u5173\u95ed", Toast.LENGTH_SHORT).show()
                    },
                    onOpenAgreement = openAgreement,
                    onOpenPrivacy = openPrivacy,
                    onOpenChildrenPrivacy = openChildrenPrivacy,
                    onCheckUpdate = { AppUpdateManager.check(activity, true) },
                    onDeleteAccount = { activity.confirmAccountDeletion() },
                    onLogout = {
                        CommercialDialog.show(
                            activity,
                            "\u9000\u51fa\u5f53\u524d\u8d26\u53f7",
                            "\u9000\u51fa\u540e\u5c06\u8fd4\u56de\u5fae\u4fe1\u6388\u6743\u767b\u5f55\u9875\uff0c\u672c\u673a\u4fdd\u5b58\u7684\u767b\u5f55\u72b6\u6001\u4f1a\u88ab\u6e05\u9664\u3002",
                            "\u786e\u8ba4\u9000\u51fa",
                            "\u53d6\u6d88",
                            true,
                            {
                                // The session is cleared before login starts; NEW_TASK with
                                // CLEAR_TASK removes the existing activities in the task, so Back
                                // cannot return into the logged-out app, and finish ends this one
                                // as well.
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
                // The classroom reads groupUrl from the loaded profile and returns to whichever
                // page recorded classroomReturnPage.
                CLASSROOM -> ClassroomScreen(groupUrl = state.profile.groupUrl, onHome = { selectedTab = classroomReturnPage })
                LEADER -> LeaderScreen(onBack = { selectedTab = 0 })
                WHEEL -> WheelScreen(state = state, onBack = { selectedTab = 1 })
                10 -> ShortDramaCatalog()
                // Also positional; the profile entry records 7 so Back from the profile returns to
                // settings instead of page 3.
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
                                // Same logout path as on the rules page: clear the session, open
                                // login on a cleared task, then finish.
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
                    { activity.confirmAccountDeletion() }
                )
                // Customer service, feedback and profile each return to a fixed or recorded page,
                // matching what BackHandler does for them.
                CUSTOMER_SERVICE -> CustomerServiceScreen(onBack = { selectedTab = 3 })
                8 -> FeedbackScreen(state = state, onBack = { selectedTab = 3 })
                9 -> ProfileScreen(state = state, onBack = { selectedTab = profileReturnPage })
                else -> Unit
            }
        }
    }
}

// Refreshes the app state whenever the owner resumes; the observer is removed when the effect is disposed.
private fun LifecycleOwner.observeResumeRefresh(scope: DisposableEffectScope, state: QuizAppState): DisposableEffectResult {
    // The returned result must be the last expression of a DisposableEffect block for Compose to
    // run it and remove the observer.
    val observer = LifecycleEventObserver { _, e -> if (e == Lifecycle.Event.ON_RESUME) state.refresh() }
    lifecycle.addObserver(observer)
    return scope.onDispose {
        lifecycle.removeObserver(observer)
    }
}

/**
 * Hides the prompt through the passed MutableState and clears the status only when it is the exact
 * sign-in success text, so any other message still shows as feedback.
 */
private fun onDailySignPromptDismissed(state: QuizAppState, dailySignPromptVisible: MutableState<Boolean>) {
    dailySignPromptVisible.value = false
    if (state.statusMessage == "签到成功") state.clearStatus()
}

/**
 * The type extra tells LegalActivity which document to show; callers here pass agreement, privacy
 * or children.
 */
private fun ComponentActivity.openLegal(path: String) {
    startActivity(Intent(this, LegalActivity::class.java).putExtra("type", path))
}

// Account deletion asks for confirmation twice before anything is submitted.
private fun ComponentActivity.confirmAccountDeletion() {
    // Nothing is submitted until the user confirms twice: the first dialog's confirm action opens
    // the second, and only the second calls submitAccountDeletion. Neither dialog attaches a
    // cancel action.
    CommercialDialog.show(
        this,
        "注销账号",
        "账号注销后无法恢复。微信绑定、昵称头像、签到等账号数据将被删除或匿名化；依法必须保留的提现、结算及安全审计记录会去标识化保存。\n\n如有处理中提现，请先等待处理完成。",
        "继续注销",
        "暂不注销",
        true,
        {
            CommercialDialog.show(
                this,
                "最终确认",
                "请再次确认：你将永久注销当前账号，并放弃尚未提现的余额及未结算权益。",
                "确认永久注销",
                "返回",
                true,
                { submitAccountDeletion() },
                null,
            )
        },
        null,
    )
}

private fun ComponentActivity.submitAccountDeletion() {
    // The session is created up front so its token goes with the request and the same instance can
    // be cleared on success.
    val session = SessionManager(this)
    Toast.makeText(this, "正在提交注销申请…", Toast.LENGTH_SHORT).show()
    // The request is asynchronous. On success the local session and account privacy preferences
    // are reset before the user is offered the way back to login; on error the message from
    // ApiClient is shown and nothing local changes.
    ApiClient.cancelAccount(session.token, object : ApiClient.Callback<JSONObject> {
        override fun onSuccess(data: JSONObject) {
            session.clear()
            PrivacyManager.resetAccountPreferences(this@submitAccountDeletion)
            // This dialog's only action leads to returnToLogin, so after deletion the user can
            // only go back to login.
            CommercialDialog.show(
                this@submitAccountDeletion,
                "账号已注销",
                "当前账号及微信绑定已注销。你可以返回登录页重新授权注册新账号。",
                "返回登录页",
                "",
                false,
                { this@submitAccountDeletion.returnToLogin() },
                null,
            )
        }

        override fun onError(message: String) {
            CommercialDialog.show(this@submitAccountDeletion, "暂时无法注销", message, "知道了", "", true, null, null)
        }
    })
}

/**
 * Opens login with force_login on a cleared task and finishes this activity, so no screen of the
 * deleted account stays on the back stack.
 */
private fun ComponentActivity.returnToLogin() {
    startActivity(Intent(this, LoginActivity::class.java).apply {
        putExtra("force_login", true)
        addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK)
    })
    finish()
}

/**
 * Removes the given observer from the given owner's lifecycle when Compose disposes the effect
 * that returned this result.
 */
class QuizRewardAppDisposable(
    private val lifecycleOwner: LifecycleOwner,
    private val observer: LifecycleEventObserver,
) : DisposableEffectResult {
    override fun dispose() {
        lifecycleOwner.lifecycle.removeObserver(observer)
    }
}
