/*
 * Shows a full-screen settings dialog with two pages, chosen by one remembered integer: a root
 * page of preferences and a Help page with app, credits, license and permission text. The root
 * page keeps remembered copies of values read from AppPrefs. Each preference control except the
 * floating-ball switch updates its local copy so the screen redraws, then writes the new value
 * through the matching AppPrefs update call. The floating-ball switch and the update check are
 * passed to the caller's onToggleBall and onCheckUpdate. Small private composables (header,
 * segmented picker, toggle row, source row, link row, divider) give both pages one look.
 */
package com.dratelix.autoswipe.ui

import android.widget.Toast
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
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
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Switch
import androidx.compose.material3.SwitchDefaults
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalClipboardManager
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import com.dratelix.autoswipe.AppPrefs
import com.dratelix.autoswipe.AppState
import com.dratelix.autoswipe.BuildConfig

/**
 * Entry point for the settings UI. The caller owns closing through onClose; page navigation stays
 * local to this composable, so each new composition of it starts on the root page.
 */
@Composable
fun SettingsDialog(onClose: () -> Unit, onCheckUpdate: () -> Unit, onToggleBall: () -> Unit) {
    // 0 为设置根页，1 为关于页。标题栏按页变化，返回箭头只在子页露出。
    val page = remember { mutableStateOf(0) }
    // usePlatformDefaultWidth = false lets the Surface below fill the whole screen instead of the
    // platform's dialog width. dismissOnClickOutside = false means only Back or the Done button
    // can close it.
    Dialog(
        // Back in the dialog's own window lands here (the BackHandler below belongs to the
        // activity): the Help page returns to the root page, the root page closes.
        onDismissRequest = { if (page.value == 1) page.value = 0 else onClose() },
        properties = DialogProperties(
            dismissOnBackPress = true,
            dismissOnClickOutside = false,
            usePlatformDefaultWidth = false,
        ),
    ) {
        Surface(modifier = Modifier.fillMaxSize(), color = MaterialTheme.colorScheme.surface) {
            Column(modifier = Modifier.fillMaxSize()) {
                // Any page value other than 0 shows the Help page. Switching branches removes
                // RootPage from composition, so its remembered copies and scroll position are
                // rebuilt from AppPrefs when the user comes back.
                when (page.value) {
                    0 -> {
                        // The root header passes null for onBack, so no back arrow is drawn there.
                        SettingsHeader(tr("设置", "Settings"), tr("完成", "Done"), null, onClose)
                        RootPage(onCheckUpdate, onToggleBall, { page.value = 1 })
                    }
                    else -> {
                        // On the Help page the arrow goes back to the root page, but Done still
                        // closes the whole dialog.
                        SettingsHeader(tr("帮助", "Help"), tr("完成", "Done"), { page.value = 0 }, onClose)
                        AboutPage()
                    }
                }
            }
        }
    }
    // 系统返回：子页回到设置根页，不直接关闭整个弹窗。
    BackHandler(enabled = page.value == 1) { page.value = 0 }
}

/**
 * Lays out an optional back arrow, a bold title and a Done button in one row. The title's
 * weight(1f) takes the free width and pushes Done to the end edge.
 */
@Composable
private fun SettingsHeader(title: String, done: String, onBack: (() -> Unit)?, onDone: () -> Unit) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(start = 20.dp, top = 14.dp, end = 12.dp, bottom = 4.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        if (onBack != null) {
            Text(
                text = "‹",
                color = MaterialTheme.colorScheme.primary,
                fontSize = 24.sp,
                modifier = Modifier
                    .clickable(onClick = onBack)
                    .padding(end = 8.dp, bottom = 4.dp),
            )
        }
        Text(
            text = title,
            color = MaterialTheme.colorScheme.onSurface,
            fontSize = 21.sp,
            fontWeight = FontWeight.Bold,
            modifier = Modifier.weight(1f),
        )
        TextButton(onClick = onDone) { Text(done, color = MaterialTheme.colorScheme.primary, fontSize = 14.sp) }
    }
}

/**
 * Builds the scrollable preference list. Picking About only calls onOpenAbout; the page switch
 * happens in SettingsDialog.
 */
@Composable
private fun RootPage(onCheckUpdate: () -> Unit, onToggleBall: () -> Unit, onOpenAbout: () -> Unit) {
    // These are copies taken from AppPrefs on first composition. Later changes to AppPrefs from
    // elsewhere do not show here until RootPage is composed again.
    var lang by remember { mutableStateOf(AppPrefs.lang) }
    var theme by remember { mutableStateOf(AppPrefs.themeMode) }
    var autoCheck by remember { mutableStateOf(AppPrefs.autoCheck) }
    var updateSource by remember { mutableStateOf(AppPrefs.updateSource) }
    var pauseOnScreenOff by remember { mutableStateOf(AppPrefs.pauseOnScreenOff) }
    // Read directly on each composition, not remembered, so the switch shows whatever AppState
    // reports at that moment.
    val ballShown = AppState.ballVisible

    Column(
        modifier = Modifier
            .fillMaxSize()
            .verticalScroll(rememberScrollState())
            .padding(horizontal = 20.dp)
            .padding(bottom = 28.dp),
    ) {
        // ─── 语言 ───
        SettingLabel(tr("界面语言", "Language"))
        Segmented(
            options = listOf("中文", "English"),
            // 只有存的是 "en" 才选中 English，其它值都算中文。
            selected = if (lang == "en") 1 else 0,
        ) {
            // Only two values are ever written from here: "en" for index 1 and "zh" for anything
            // else.
            lang = if (it == 1) "en" else "zh"
            AppPrefs.updateLang(lang)
        }
        Hint(tr("切换后立即生效，不用重启；更新弹窗、首页文案也会一起换。", "Applies immediately, no restart; the home screen and update dialogs switch too."))

        Spacer(Modifier.height(18.dp))
        DividerLine()
        Spacer(Modifier.height(14.dp))

        // ─── 外观 ───
        SettingLabel(tr("外观", "Appearance"))
        val themeOpts = listOf(tr("跟随系统", "System"), tr("浅色", "Light"), tr("深色", "Dark"))
        // Unknown stored values show as System, for example "auto" maps to index 0. Nothing is
        // written back until the user taps an option, which then stores "system", "light" or
        // "dark".
        val themeSelected = when (theme) { "light" -> 1; "dark" -> 2; else -> 0 }
        Segmented(options = themeOpts, selected = themeSelected) {
            theme = when (it) { 1 -> "light"; 2 -> "dark"; else -> "system" }
            AppPrefs.updateTheme(theme)
        }
        Hint(tr("选「跟随系统」时，会随手机的深色模式自动切换。", "With “System”, the app follows the phone's dark mode automatically."))

        Spacer(Modifier.height(18.dp))
        DividerLine()
        Spacer(Modifier.height(14.dp))

        // ─── 悬浮球 ───
        SettingLabel(tr("悬浮球", "Floating ball"))
        ToggleRow(
            title = tr("显示悬浮球", "Show floating ball"),
            desc = tr(
                "只依赖悬浮窗权限，不需要先开无障碍；关掉时正在跑的循环会一起停。",
                "Needs only the overlay permission, not accessibility. Turning it off also stops the loop.",
            ),
            checked = ballShown,
            onChecked = { onToggleBall() },
        )

        Spacer(Modifier.height(18.dp))
        DividerLine()
        Spacer(Modifier.height(14.dp))

        // ─── 运行时行为 ───
        SettingLabel(tr("运行状态", "While running"))
        ToggleRow(
            title = tr("息屏时自动暂停", "Pause when the screen turns off"),
            desc = tr(
                "黑屏时滑也没意义，还会白耗电。关掉后息屏也继续按节奏滑。",
                "Swiping with the screen off is pointless and drains battery. Turn off to keep going.",
            ),
            checked = pauseOnScreenOff,
            onChecked = {
                pauseOnScreenOff = it
                AppPrefs.updatePauseOnScreenOff(it)
            },
        )

        Spacer(Modifier.height(18.dp))
        DividerLine()
        Spacer(Modifier.height(14.dp))

        // ─── 更新 ───
        SettingLabel(tr("更新检查方式", "Update check"))
        Segmented(
            options = listOf(tr("自动检查（启动时）", "Auto (on launch)"), tr("手动检查", "Manual")),
            selected = if (autoCheck) 0 else 1,
        ) {
            // Index 0 is the automatic option, so autoCheck is true only when the first segment is
            // chosen, and selected maps true back to 0.
            autoCheck = (it == 0)
            AppPrefs.updateAutoCheck(autoCheck)
        }
        Hint(tr(
            "自动：每次启动在后台静默查一次，没网就不响。手动：只有点下面的「检查更新」才联网。",
            "Auto: one silent check per launch, skipped when offline. Manual: network only when you tap “Check for updates”.",
        ))

        Spacer(Modifier.height(18.dp))
        SettingLabel(tr("更新源", "Update source"))
        Spacer(Modifier.height(8.dp))
        SourceRow(
            title = tr("Gitee（建议中国大陆用户）", "Gitee (recommended in mainland China)"),
            selected = (updateSource == "auto" && AppPrefs.getResolvedUpdateSource() == "gitee") || updateSource == "gitee",
        ) {
            // A tap stores an explicit source, which replaces "auto". No control on this page
            // writes "auto" back.
            updateSource = "gitee"; AppPrefs.updateUpdateSource("gitee")
        }
        Spacer(Modifier.height(8.dp))
        SourceRow(
            title = tr("GitHub（海外用户）", "GitHub (outside China)"),
            selected = (updateSource == "auto" && AppPrefs.getResolvedUpdateSource() == "github") || updateSource == "github",
        ) {
            updateSource = "github"; AppPrefs.updateUpdateSource("github")
        }
        Hint(tr(
            "没得选的时候默认就是 Gitee。只有系统语言不是中文、时区也不在东八区（明显在海外）才默认改用 GitHub；环境判断不出来一律按 Gitee。选中的源连不上会自动换另一个再试，换的时候界面上会说明。",
            "Default is Gitee. GitHub is only picked when the system language is not Chinese and the time zone is outside UTC+8; anything unclear falls back to Gitee. If the chosen source fails, the other one is tried and the dialog says so.",
        ))

        Spacer(Modifier.height(18.dp))
        DividerLine()
        Spacer(Modifier.height(14.dp))

        // ─── 版本与更新 ───
        SettingLabel(tr("版本与更新", "Version"))
        // The text column takes weight(1f) so the Check for updates button stays at the end of the
        // row.
        Row(verticalAlignment = Alignment.CenterVertically) {
            Column(modifier = Modifier.weight(1f)) {
                Text(
                    text = tr("当前版本", "Current version") + " v${BuildConfig.VERSION_NAME}",
                    color = MaterialTheme.colorScheme.onSurface,
                    fontSize = 14.sp,
                    fontWeight = FontWeight.Medium,
                )
                Spacer(Modifier.height(3.dp))
                Text(
                    tr("查到的更新来自上面的更新源；装新版直接覆盖，不用卸载。",
                        "Updates come from the source above; new builds install over the old one."),
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    fontSize = 10.5.sp,
                    lineHeight = 15.sp,
                )
            }
            TextButton(onClick = onCheckUpdate) { Text(tr("检查更新", "Check for updates"), color = MaterialTheme.colorScheme.primary, fontSize = 13.sp) }
        }

        Spacer(Modifier.height(18.dp))
        // Background comes before clickable so the press ripple stays inside the rounded shape.
        // Padding comes after clickable so the padded area is part of the touch target.
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .background(MaterialTheme.colorScheme.surfaceVariant, RoundedCornerShape(12.dp))
                .clickable(onClick = onOpenAbout)
                .padding(horizontal = 16.dp, vertical = 15.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Text(
                tr("关于与开源信息", "About & open source"),
                modifier = Modifier.weight(1f),
                color = MaterialTheme.colorScheme.onSurface,
                fontSize = 14.sp,
            )
            Text("›", color = MaterialTheme.colorScheme.onSurfaceVariant, fontSize = 18.sp)
        }
    }
}

/**
 * Shows static information and repository links. It keeps no state of its own beyond the scroll
 * position.
 */
@Composable
private fun AboutPage() {
    val context = LocalContext.current
    val clipboard = LocalClipboardManager.current
    // Tries to open the link in a browser. When openUrlInBrowser returns false, the url is copied
    // to the clipboard and a long toast shows it, so the user can still reach it.
    fun open(url: String) {
        if (!openUrlInBrowser(context, url)) {
            clipboard.setText(AnnotatedString(url))
            Toast.makeText(context, tr("没能打开浏览器，链接已复制：$url", "Couldn't open a browser; link copied: $url"), Toast.LENGTH_LONG).show()
        }
    }
    Column(
        modifier = Modifier
            .fillMaxSize()
            .verticalScroll(rememberScrollState())
            .padding(horizontal = 20.dp)
            .padding(bottom = 28.dp),
    ) {
        SettingLabel(tr("这个应用是什么", "What this app is"))
        Text(
            tr(
                "一个只做一件事的小工具：按 2–30 秒的随机间隔，用无障碍手势替你从下往上滑一次；悬浮球点一下开始、再点一下停。它不读屏幕内容、不模拟点击按钮、不上传任何东西，唯一的联网是检查更新。",
                "One small tool that does one thing: every 2–30 seconds at random it performs a swipe-up gesture for you. Tap the floating ball to start, tap again to stop. It does not read the screen, does not tap buttons, and uploads nothing; the only network use is the update check.",
            ),
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            fontSize = 12.5.sp,
            lineHeight = 20.sp,
        )

        Spacer(Modifier.height(18.dp))
        DividerLine()
        Spacer(Modifier.height(14.dp))

        // ─── 署名 ───
        SettingLabel(tr("署名", "Credits"))
        CreditLine(tr("指导作者", "Advisor"), tr("项目创作时为初中生", "Was a junior high school student when this project was created"))
        CreditLine(tr("开发", "Developed by"), "豆包工作任务 × DeepSeek-V4.1-Flash")
        CreditLine(tr("模型", "Main model"), "DeepSeek-V4.1-Flash")

        Spacer(Modifier.height(18.dp))
        DividerLine()
        Spacer(Modifier.height(14.dp))

        // ─── 许可证 ───
        SettingLabel(tr("开源协议", "License"))
        Text("GNU AGPL-3.0-or-later", color = MaterialTheme.colorScheme.onSurface, fontSize = 13.5.sp, fontWeight = FontWeight.Medium)
        Hint(tr(
            "允许商用与二次开发，但必须保留上面的署名、在程序里标注原项目地址；改过的版本要注明「非原作者发布」。另附 AGPL-3.0 第 7 条 (b) 项附加条款，详见仓库里的 ADDITIONAL-TERMS.md。",
            "Commercial use and forks are allowed, but the credits above must stay, the original project URL must be visible in the app, and modified builds must say they are modified. Additional terms under AGPL-3.0 §7(b) are in ADDITIONAL-TERMS.md.",
        ))

        Spacer(Modifier.height(12.dp))
        Text(tr("开源仓库", "Repositories"), color = MaterialTheme.colorScheme.onSurfaceVariant, fontSize = 12.sp)
        // The url shown under the label and the one passed to open are separate literals, so a
        // change must be made to both.
        LinkRow(
            label = "GitHub",
            url = "https://github.example/example-author/auto-swipe",
            onClick = { open("https://github.example/example-author/auto-swipe") },
        )
        LinkRow(
            label = tr("Gitee（国内镜像）", "Gitee (China mirror)"),
            url = "https://gitee.example/example-author/auto-swipe",
            onClick = { open("https://gitee.example/example-author/auto-swipe") },
        )

        Spacer(Modifier.height(18.dp))
        DividerLine()
        Spacer(Modifier.height(14.dp))

        // ─── 权限说明 ───
        SettingLabel(tr("权限", "Permissions"))
        Hint(tr(
            "无障碍服务：只用来画一条向上的滑动路径，不读屏幕、不点按钮。\n悬浮窗：只为把小球画在别的应用上面，不截屏、不录屏。\n网络：只在检查更新时读公开版本号；下载安装包只从 Gitee / GitHub 的官方发布地址。",
            "Accessibility: only draws an upward swipe path; it never reads the screen or taps buttons.\nOverlay: only draws the ball above other apps; no screenshots, no screen recording.\nNetwork: reads a public version number during update checks only; downloads come only from official Gitee / GitHub release URLs.",
        ))

        Spacer(Modifier.height(18.dp))
        DividerLine()
        Spacer(Modifier.height(14.dp))

        // ─── 开源组件 ───
        SettingLabel(tr("第三方组件", "Third-party components"))
        Hint(
            tr(
                "AndroidX、Jetpack Compose、Kotlin 标准库，均为 Apache License 2.0。没有广告、统计、崩溃上报 SDK，也没有原生库。完整清单见 NOTICE.md。",
                "AndroidX, Jetpack Compose and the Kotlin standard library, all Apache License 2.0. No ads, analytics or crash-reporting SDKs, and no native libraries. Full list in NOTICE.md.",
            ),
        )
        Spacer(Modifier.height(16.dp))
        // Reads the same BuildConfig version name as the root page, so both pages always show the
        // same version.
        Text(
            tr("版本 v", "Version v") + BuildConfig.VERSION_NAME,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            fontSize = 11.5.sp,
        )
    }
}

/**
 * Small muted caption used as a section heading on both pages. Its 8dp bottom padding separates it
 * from the control below.
 */
@Composable
private fun SettingLabel(text: String) {
    Text(text, color = MaterialTheme.colorScheme.onSurfaceVariant, fontSize = 12.sp, modifier = Modifier.padding(bottom = 8.dp))
}

/**
 * The 8dp spacer is part of the hint itself, so callers place a Hint directly under a control
 * without adding their own gap.
 */
@Composable
private fun Hint(text: String) {
    Spacer(Modifier.height(8.dp))
    Text(text, color = MaterialTheme.colorScheme.onSurfaceVariant.copy(alpha = 0.9f), fontSize = 10.5.sp, lineHeight = 16.sp)
}

/**
 * Draws a row of equal-width options with one highlighted, and reports taps by index. A selected
 * value outside the options' index range highlights nothing. onSelect fires on every tap,
 * including a tap on the option that is already selected.
 */
@Composable
private fun Segmented(options: List<String>, selected: Int, onSelect: (Int) -> Unit) {
    val shape = RoundedCornerShape(12.dp)
    Surface(modifier = Modifier.fillMaxWidth(), shape = shape, color = MaterialTheme.colorScheme.surfaceVariant) {
        Row(modifier = Modifier.padding(4.dp)) {
            options.forEachIndexed { i, label ->
                val on = i == selected
                // weight(1f) gives each option the same width. Unselected options get a
                // transparent background and a 0dp border, so their size does not change when the
                // selection moves.
                Box(
                    modifier = Modifier
                        .weight(1f)
                        .background(if (on) MaterialTheme.colorScheme.surface else Color.Transparent, RoundedCornerShape(9.dp))
                        .border(
                            width = if (on) 1.dp else 0.dp,
                            color = if (on) BrandBlue.copy(alpha = 0.55f) else Color.Transparent,
                            shape = RoundedCornerShape(9.dp),
                        )
                        .clickable { onSelect(i) }
                        .padding(vertical = 10.dp),
                    contentAlignment = Alignment.Center,
                ) {
                    Text(
                        label,
                        color = if (on) MaterialTheme.colorScheme.onSurface else MaterialTheme.colorScheme.onSurfaceVariant,
                        fontSize = 13.sp,
                        fontWeight = if (on) FontWeight.SemiBold else FontWeight.Normal,
                    )
                }
            }
        }
    }
}

/**
 * Places a title and description beside a Switch. The text column takes the spare width so long
 * descriptions wrap instead of pushing the switch off screen. The new checked value comes only
 * from onChecked, so the caller must update checked.
 */
@Composable
private fun ToggleRow(title: String, desc: String, checked: Boolean, onChecked: (Boolean) -> Unit) {
    Row(verticalAlignment = Alignment.CenterVertically) {
        Column(modifier = Modifier.weight(1f)) {
            Text(title, color = MaterialTheme.colorScheme.onSurface, fontSize = 14.sp)
            Spacer(Modifier.height(3.dp))
            Text(desc, color = MaterialTheme.colorScheme.onSurfaceVariant, fontSize = 10.5.sp, lineHeight = 15.sp)
        }
        Spacer(Modifier.width(10.dp))
        Switch(
            checked = checked,
            onCheckedChange = onChecked,
            colors = SwitchDefaults.colors(checkedTrackColor = BrandBlue),
        )
    }
}

/**
 * Draws one radio-style choice. Selection changes its tint, border, dot and text color together;
 * the whole row is clickable.
 */
@Composable
private fun SourceRow(title: String, selected: Boolean, onClick: () -> Unit) {
    val shape = RoundedCornerShape(12.dp)
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .background(if (selected) BrandBlue.copy(alpha = 0.08f) else MaterialTheme.colorScheme.surfaceVariant, shape)
            .border(width = if (selected) 1.dp else 0.dp, color = if (selected) BrandBlue else Color.Transparent, shape = shape)
            .clickable(onClick = onClick)
            .padding(horizontal = 14.dp, vertical = 13.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // An 18dp outlined circle, with an 8dp filled dot inside when selected.
        Box(
            modifier = Modifier
                .size(18.dp)
                .border(1.5.dp, if (selected) BrandBlue else MaterialTheme.colorScheme.outline, CircleShape),
            contentAlignment = Alignment.Center,
        ) {
            if (selected) Box(modifier = Modifier.size(8.dp).background(BrandBlue, CircleShape))
        }
        Spacer(Modifier.width(11.dp))
        Text(title, color = if (selected) BrandBlue else MaterialTheme.colorScheme.onSurface, fontSize = 13.5.sp)
    }
}

/**
 * The label has a fixed 64dp width so values in successive lines start at the same x. Top
 * alignment keeps a value that wraps lined up with its label's first line.
 */
@Composable
private fun CreditLine(label: String, value: String) {
    Row(modifier = Modifier.padding(vertical = 3.dp), verticalAlignment = Alignment.Top) {
        Text(label, color = MaterialTheme.colorScheme.onSurfaceVariant, fontSize = 12.sp, modifier = Modifier.width(64.dp))
        Text(value, color = MaterialTheme.colorScheme.onSurface, fontSize = 12.sp, lineHeight = 18.sp)
    }
}

/**
 * Shows a link label above its url. Padding comes before clickable here, so the 6dp vertical gaps
 * fall outside the touch area.
 */
@Composable
private fun LinkRow(label: String, url: String, onClick: () -> Unit) {
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .padding(vertical = 6.dp)
            .clickable(onClick = onClick),
    ) {
        Text(label, color = MaterialTheme.colorScheme.primary, fontSize = 13.sp)
        Text(url, color = MaterialTheme.colorScheme.onSurfaceVariant, fontSize = 10.5.sp)
    }
}

/**
 * A 1dp-tall Surface with empty content works as a full-width horizontal rule in the theme's
 * outline color.
 */
@Composable
private fun DividerLine() {
    Surface(modifier = Modifier.fillMaxWidth().height(1.dp), color = MaterialTheme.colorScheme.outlineVariant.copy(alpha = 0.6f)) {}
}
