/*
 * Draws the app's home page as a single scrolling column. It shows a status card with start/stop
 * and ball controls, two numbered permission cards, a panel of facts and a footer with the version
 * and a repository link. HomeScreen reads the run state from AppState, and the caller supplies the
 * two permission flags and every action as a callback, so the screen never changes state itself.
 * StatusCard and StepCard turn those flags into colours, texts and button labels through fixed
 * priority rules.
 */
package com.dratelix.autoswipe.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.dratelix.autoswipe.AppState
import com.dratelix.autoswipe.BuildConfig

@Composable
fun HomeScreen(
    accessibilityOn: Boolean,
    overlayOn: Boolean,
    onOpenAccessibility: () -> Unit,
    onOpenOverlay: () -> Unit,
    onToggleBall: () -> Unit,
    onStart: () -> Unit,
    onStop: () -> Unit,
    onOpenRepo: () -> Unit,
) {
    // These five AppState values are read once at the top of this composition and handed down as
    // plain parameters, so StatusCard never touches AppState directly.
    val running = AppState.running
    val swipeCount = AppState.swipeCount
    val leftSec = AppState.leftSeconds
    val lastGap = AppState.lastGapSeconds
    val ballVisible = AppState.ballVisible

    // verticalScroll comes before padding, so the 16dp/8dp insets apply to the scrolled content
    // and scroll away with it instead of framing the viewport.
    Column(
        modifier = Modifier
            .fillMaxSize()
            .verticalScroll(rememberScrollState())
            .padding(horizontal = 16.dp, vertical = 8.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        // Both onStart and onStop are passed through, and StatusCard picks which one its main
        // button calls from running.
        StatusCard(
            running = running,
            accessibilityOn = accessibilityOn,
            count = swipeCount,
            left = leftSec,
            lastGap = lastGap,
            ballVisible = ballVisible,
            onStart = onStart,
            onStop = onStop,
            onToggleBall = onToggleBall,
        )

        Spacer(Modifier.height(14.dp))
        SectionLabel(tr("开两个开关就能用", "Two switches and you're set"))
        Spacer(Modifier.height(8.dp))

        // The done flag is accessibilityOn, and only the label changes with it; both labels call
        // the same onOpenAccessibility callback.
        StepCard(
            index = "1",
            title = tr("无障碍服务", "Accessibility service"),
            desc = tr(
                "唯一能代替手指上滑的开关。只画一条向上的滑动路径，不读屏幕内容、不点按钮。\n" +
                    "如果这个开关是灰的、点不动：先到「应用信息 → 右上角菜单 → 允许受限设置」，再回来开启。",
                "The only switch that can swipe for your finger. It draws one upward path — " +
                    "no screen reading, no button taps.\n" +
                    "If the switch is grey and won't move: go to App info → menu → " +
                    "“Allow restricted settings”, then come back.",
            ),
            done = accessibilityOn,
            actionLabel = if (accessibilityOn) tr("去系统设置查看", "Open settings")
                          else tr("去开启", "Enable"),
            onAction = onOpenAccessibility,
        )
        Spacer(Modifier.height(10.dp))

        // Mirrors step 1 for the overlay permission: overlayOn drives the badge and label, and
        // both labels call onOpenOverlay.
        StepCard(
            index = "2",
            title = tr("悬浮窗权限", "Overlay permission"),
            desc = tr(
                "小球要浮在视频上层才点得到。它只显示一个圆点，不截屏、不录屏。",
                "The ball has to float above the video app to be tappable. It draws one dot — " +
                    "no screenshots, no recording.",
            ),
            done = overlayOn,
            actionLabel = if (overlayOn) tr("去系统设置查看", "Open settings")
                          else tr("去授权", "Grant"),
            onAction = onOpenOverlay,
        )

        Spacer(Modifier.height(16.dp))
        SectionLabel(tr("它到底会做什么", "What it actually does"))
        Spacer(Modifier.height(8.dp))
        // The panel's content is the composable lambda ComposableSingletonsHomeScreen.facts,
        // defined outside this function, so the listed facts are edited there and not here.
        Surface(
            modifier = Modifier.fillMaxWidth(),
            shape = RoundedCornerShape(14.dp),
            color = MaterialTheme.colorScheme.surface,
            content = ComposableSingletonsHomeScreen.facts,
        )

        Spacer(Modifier.height(18.dp))

        // The footer is centered, and only its third Text is clickable, invoking onOpenRepo; the
        // version string comes from BuildConfig.VERSION_NAME at build time.
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.Center,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Text(
                "v${BuildConfig.VERSION_NAME}",
                fontSize = 11.sp,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
            )
            Text(
                "  ·  ",
                fontSize = 11.sp,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
            )
            Text(
                tr("开源仓库", "Repository"),
                fontSize = 11.sp,
                color = MaterialTheme.colorScheme.primary,
                modifier = Modifier.clickable { onOpenRepo() },
            )
        }
        Spacer(Modifier.height(10.dp))
    }
}

/**
 * Shows the current mode as a coloured dot, a bold title and a smaller subtitle, then a start/stop
 * button and a ball toggle below. Accent, title and subtitle are each chosen by the same priority:
 * running first, then accessibilityOn, then (subtitle only) ballVisible. All values come in as
 * parameters, so the card holds no state.
 */
@Composable
private fun StatusCard(
    running: Boolean,
    accessibilityOn: Boolean,
    count: Int,
    left: Int,
    lastGap: Int,
    ballVisible: Boolean,
    onStart: () -> Unit,
    onStop: () -> Unit,
    onToggleBall: () -> Unit,
) {
    // running wins over accessibilityOn, so running with accessibility off still gets BrandIndigo;
    // grey appears only when both are false.
    val accent = when {
        running -> BrandIndigo
        accessibilityOn -> BrandBlue
        else -> Color(0xFF8A94A3)
    }
    val title = when {
        running -> tr("正在自动翻页", "Auto-swiping")
        accessibilityOn -> tr("已暂停，等你点一下", "Paused — one tap to go")
        else -> tr("还没开启无障碍服务", "Accessibility is off")
    }
    // Six possible outcomes: running shows counters, and the other cases depend on accessibilityOn
    // and then ballVisible. For example, running with count=12, left=7, lastGap=0 gives "12 swipes
    // done · next in ~7 s" in the English strings, with no gap segment.
    val sub = when {
        running -> buildString {
            append(tr("已翻 $count 页", "$count swipes done"))
            append(" · ")
            append(tr("下次约 $left 秒", "next in ~$left s"))
            // The last-gap segment is added only for lastGap above zero, so 0 (or a negative
            // value) leaves it out along with its separator.
            if (lastGap > 0) { append(" · "); append(tr("上次间隔 $lastGap 秒", "last gap $lastGap s")) }
        }
        accessibilityOn -> if (ballVisible)
            tr("点小球上的 ▶ 开始，图标变 ❚❚ 后随时能停", "Tap ▶ on the ball; it turns ❚❚ and you can stop anytime")
        else
            tr("先点下面的「显示小球」，或在应用内直接开始", "Tap “Show ball” below, or start right here")
        ballVisible ->
            tr("小球已经显示出来了；还要开启无障碍服务，点它才会真的翻页", "The ball is showing; enable accessibility so it actually swipes")
        else -> tr("小球只依赖悬浮窗权限，可以先显示；无障碍开关开了才会翻页", "The ball only needs the overlay permission; swiping needs accessibility")
    }
    Surface(
        modifier = Modifier.fillMaxWidth(),
        shape = RoundedCornerShape(18.dp),
        color = MaterialTheme.colorScheme.surface,
    ) {
        Column(modifier = Modifier.padding(16.dp)) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                // This 9dp circle takes the accent colour chosen above, so it goes indigo, blue or
                // grey with the title.
                Box(
                    modifier = Modifier.size(9.dp).background(accent, CircleShape)
                )
                Spacer(Modifier.width(9.dp))
                // weight(1f) lets the text column fill the width left after the dot and spacer, so
                // long subtitles wrap instead of pushing the row wider.
                Column(modifier = Modifier.weight(1f)) {
                    Text(title, fontSize = 19.sp, fontWeight = FontWeight.Bold,
                        color = MaterialTheme.colorScheme.onSurface)
                    Spacer(Modifier.height(3.dp))
                    Text(sub, fontSize = 11.5.sp, color = MaterialTheme.colorScheme.onSurfaceVariant,
                        lineHeight = 17.sp)
                }
            }
            Spacer(Modifier.height(14.dp))
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
                // One button serves both actions: its onClick and label flip on running. It is
                // enabled only when accessibilityOn is true, whatever running is.
                Button(
                    onClick = if (running) onStop else onStart,
                    enabled = accessibilityOn,
                    modifier = Modifier.weight(1f),
                    shape = RoundedCornerShape(10.dp),
                    colors = ButtonDefaults.buttonColors(
                        containerColor = accent,
                    ),
                ) {
                    Text(
                        if (running) tr("停止", "Stop") else tr("开始自动翻页", "Start auto-swipe"),
                        color = Color.White,
                    )
                }
                // The ball toggle has no enabled condition, so it works with either permission
                // off; its label follows ballVisible.
                OutlinedButton(
                    onClick = onToggleBall,
                    modifier = Modifier.weight(1f),
                    shape = RoundedCornerShape(10.dp),
                ) { Text(if (ballVisible) tr("隐藏小球", "Hide ball") else tr("显示小球", "Show ball")) }
            }
        }
    }
}

/**
 * Draws one permission step: a round badge, a title, an On/Off pill, a description and a
 * full-width action button. done is the only input that changes the look. It swaps the index for a
 * check mark, tints the badge and pill green instead of grey or amber, and changes the pill text.
 */
@Composable
private fun StepCard(
    index: String,
    title: String,
    desc: String,
    done: Boolean,
    actionLabel: String,
    onAction: () -> Unit,
) {
    Surface(
        modifier = Modifier.fillMaxWidth(),
        shape = RoundedCornerShape(14.dp),
        color = MaterialTheme.colorScheme.surface,
    ) {
        Column(modifier = Modifier.padding(14.dp)) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                // This is a 22dp circle with centered content, and the background is a 12%-alpha
                // green when done, else the theme's surfaceVariant.
                Box(
                    modifier = Modifier.size(22.dp).background(
                        if (done) SuccessGreen.copy(alpha = 0.12f) else MaterialTheme.colorScheme.surfaceVariant,
                        CircleShape
                    ),
                    contentAlignment = Alignment.Center,
                ) {
                    Text(if (done) "✓" else index, fontSize = 12.sp, fontWeight = FontWeight.Bold,
                        color = if (done) SuccessGreen else MaterialTheme.colorScheme.onSurfaceVariant)
                }
                Spacer(Modifier.width(9.dp))
                Text(title, fontSize = 14.sp, fontWeight = FontWeight.SemiBold,
                    color = MaterialTheme.colorScheme.onSurface, modifier = Modifier.weight(1f))
                // A 999dp corner radius is clamped by Compose to half the shape's size, so the
                // pill is fully rounded at any text height.
                Surface(
                    shape = RoundedCornerShape(999.dp),
                    color = (if (done) SuccessGreen else WarnAmber).copy(alpha = 0.12f),
                ) {
                    Text(
                        if (done) tr("已开启", "On") else tr("未开启", "Off"),
                        fontSize = 10.5.sp,
                        color = if (done) SuccessGreen else WarnAmber,
                        modifier = Modifier.padding(horizontal = 9.dp, vertical = 3.dp),
                    )
                }
            }
            Spacer(Modifier.height(8.dp))
            Text(desc, fontSize = 11.5.sp, lineHeight = 17.sp,
                color = MaterialTheme.colorScheme.onSurfaceVariant)
            Spacer(Modifier.height(10.dp))
            // The action button is always enabled and calls onAction whether or not the step is
            // done, so the user can reopen settings after granting.
            OutlinedButton(
                onClick = onAction,
                modifier = Modifier.fillMaxWidth(),
                shape = RoundedCornerShape(10.dp),
            ) { Text(actionLabel) }
        }
    }
}

/**
 * Draws one bulleted line: a 5dp translucent BrandBlue dot followed by wrapped text. It is
 * internal, so other files in this module can call it.
 */
@Composable
internal fun FactRow(text: String) {
    Row(
        modifier = Modifier.padding(vertical = 3.dp),
        verticalAlignment = Alignment.Top,
    ) {
        // Bullet dot, nudged down to sit next to the first text line
        Box(
            modifier = Modifier
                .padding(top = 5.dp)
                .size(5.dp)
                .background(BrandBlue.copy(alpha = 0.55f), CircleShape)
        )
        // The fixed 5dp dot and 8dp gap are laid out first, and the Text gets the remaining width,
        // so long facts wrap while Alignment.Top keeps the dot beside the first line.
        Spacer(Modifier.width(8.dp))
        Text(text, fontSize = 11.5.sp, lineHeight = 18.sp,
            color = MaterialTheme.colorScheme.onSurfaceVariant)
    }
}

/**
 * A small medium-weight caption in onSurfaceVariant that HomeScreen places above the "two
 * switches" and "what it does" sections. It is public, so other screens can call it.
 */
@Composable
fun SectionLabel(text: String) {
    Text(
        text,
        fontSize = 11.5.sp,
        fontWeight = FontWeight.Medium,
        color = MaterialTheme.colorScheme.onSurfaceVariant,
    )
}
