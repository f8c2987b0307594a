/*
 * Runs the app's update check and in-place install flow as Compose dialogs. AutoUpdateGate runs a
 * silent check at launch, and ManualUpdateDialog runs one on request that also reports failure or
 * being up to date. Both pass an update-available Updater.Result to UpdateResultDialog, which
 * shows the release notes and hands download and install to UpdateActionBlock. UpdateActionBlock
 * drives begin and resume, and those write progress and outcomes back into its remembered state
 * through callbacks. A downloaded APK is kept across the install-permission round trip, and
 * opening a browser or copying the link is the fallback.
 */
package com.dratelix.autoswipe.ui

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.widget.Toast
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Button
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalLifecycleOwner
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import com.dratelix.autoswipe.AppPrefs
import com.dratelix.autoswipe.BuildConfig
import com.dratelix.autoswipe.ReleaseDigest
import com.dratelix.autoswipe.UpdateApk
import com.dratelix.autoswipe.Updater
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.outlined.ArrowBack
import androidx.compose.material.icons.outlined.NewReleases
import androidx.compose.material.icons.outlined.PriorityHigh
import androidx.compose.material3.Icon
import androidx.compose.ui.platform.LocalConfiguration
import android.os.Build
import kotlinx.coroutines.MainScope

/** 自动查更的总预算：超过这个数就不打扰了 */
private const val AUTO_BUDGET_MS = 20_000L
const val REPO_URL = "https://git.example/dev/auto-swipe"
/** 超过这个时间还没查完，才显示“正在检查” */
private const val SLOW_HINT_MS = 1200L

/**
 * 启动时静默查一次，有新版本才冒头。
 * 查得慢时先显示一个可以跳过的“正在检查”。
 */
@Composable
fun AutoUpdateGate() {
    // True only while the slow check has passed the hint delay and is still within the budget; it
    // drives the "checking" dialog.
    var checking by remember { mutableStateOf(false) }
    // Set when the user closes the "checking" dialog, so an update found later in the same run is
    // never shown.
    var skipped by remember { mutableStateOf(false) }
    // Non-null only for a successful check that found an update; clearing it closes the result
    // dialog.
    var result by remember { mutableStateOf<Updater.Result?>(null) }
    // The Unit key makes this run once, when the gate first enters composition.
    LaunchedEffect(Unit) {
        // If the user has turned off automatic checks, nothing runs and nothing is shown.
        if (!AppPrefs.autoCheck) return@LaunchedEffect
        // The check runs as a separate async job on the IO dispatcher. Each timeout below
        // therefore cancels only the wait, not the check itself.
        val job = async(Dispatchers.IO) { autoUpdateGateJob() }
        // Fast path: a check that finishes within 1200 ms never shows the "checking" dialog.
        var r = withTimeoutOrNull(SLOW_HINT_MS) { job.await() }
        if (r == null) {
            checking = true
            // Waits again for the same job with the remaining budget, 20000 − 1200 = 18800 ms, so
            // the total wait is at most 20 s.
            r = withTimeoutOrNull(AUTO_BUDGET_MS - SLOW_HINT_MS) { job.await() }
            // The checking dialog is hidden whether the second wait succeeded or timed out.
            checking = false
        }
        // If the budget runs out, the check ends silently with no error shown.
        if (r == null) return@LaunchedEffect
        // A failed check, a check with no update, or a check the user skipped all leave result
        // null and show nothing.
        if (r.ok && r.hasUpdate && !skipped) result = r
    }
    // The result check keeps this dialog from stacking under the result dialog in the same frame.
    if (checking && !skipped && result == null) {
        // Closing this dialog only marks the check as skipped. The job keeps running, but its
        // result is dropped at the !skipped test above.
        UpdateShell(tr("正在检查更新", "Checking for updates"), BrandBlue, busy = true,
            onClose = { skipped = true }, content = ComposableSingletonsUpdateUi.autoCheckingNote)
    }
    // Closing the result dialog clears result, so the gate shows nothing more for this
    // composition.
    result?.let { UpdateResultDialog(it, onClose = { result = null }) }
}

/**
 * A user-started check that always reports back. It shows a busy dialog, then failure, "up to
 * date", or the full update dialog. The caller's onClose closes every variant.
 */
@Composable
fun ManualUpdateDialog(onClose: () -> Unit) {
    // Starts true, so the first frame already shows the spinner before the effect begins.
    var busy by remember { mutableStateOf(true) }
    var res by remember { mutableStateOf<Updater.Result?>(null) }
    LaunchedEffect(Unit) {
        // The check runs on the IO dispatcher, and its result is assigned back on the
        // composition's dispatcher.
        res = withContext(Dispatchers.IO) { manualUpdateDialogCheck() }
        busy = false
    }
    // While busy, closing calls the caller's onClose directly. The check's later result then lands
    // in state that may already be gone.
    if (busy) {
        UpdateShell(tr("正在检查更新", "Checking for updates"), BrandBlue, busy = true, onClose = onClose,
            content = ComposableSingletonsUpdateUi.manualCheckingNote)
        return
    }
    // A local copy lets the compiler smart-cast the delegated state property.
    val r = res
    // A null result is shown as a generic failure with no detail text.
    if (r == null) {
        UpdateShell(tr("检查更新没成功", "Update check failed"), DangerRed, onClose = onClose,
            content = ComposableSingletonsUpdateUi.checkFailedNote)
        return
    }
    // ok false means the source could not be reached; r.detail is appended on its own line for
    // diagnosis.
    if (!r.ok) {
        UpdateShell(tr("连不上下游", "Cannot reach the source"), DangerRed, onClose = onClose) {
            Text(
                tr("更新源这次没有回应，可能是网络、代理或安全软件拦住了。\n${r.detail}",
                   "The source did not respond — network, a proxy or a security app may be blocking it.\n${r.detail}"),
                fontSize = 12.5.sp, color = MaterialTheme.colorScheme.onSurfaceVariant, lineHeight = 19.sp
            )
        }
    } else if (!r.hasUpdate) {
        // Titled with r.latest, the version the source reported, while the body names r.current.
        UpdateShell(tr("已是最新版本 v${r.latest}", "Up to date — v${r.latest}"), SuccessGreen, onClose = onClose) {
            Text(
                tr("当前版本 v${r.current}，不需要更新。", "You are on v${r.current}; no update needed."),
                fontSize = 12.5.sp, color = MaterialTheme.colorScheme.onSurfaceVariant
            )
            Spacer(Modifier.height(8.dp))
            // Tells the user which channel answered and whether a fallback was used.
            SourceNote(r)
        }
    } else {
        // When an update exists, the same dialog as the automatic path is reused, with the
        // caller's onClose.
        UpdateResultDialog(r, onClose)
    }
}

/**
 * Shows an available update. Title colour depends on r.strong, notes appear only when the digest
 * has content, and closing takes two taps.
 */
@Composable
private fun UpdateResultDialog(r: Updater.Result, onClose: () -> Unit) {
    val ctx = LocalContext.current
    // strong switches the accent from brand blue to danger red for the title, buttons and progress
    // bar.
    val strong = r.strong
    val accent = if (strong) DangerRed else BrandBlue
    // 有摘要或条目时才显示更新说明
    val hasNotes = r.digest?.pick(AppPrefs.lang == "en")?.let { it.brief.isNotBlank() || it.items.isNotEmpty() } == true
    // 第一次关闭只提示，第二次才真正关闭
    var backpedal by remember(r) { mutableStateOf(false) }
    // Shared by back press, outside tap and the Later button. The first call only arms backpedal
    // and shows the hint; the second calls onClose. Keying backpedal on r resets this for a new
    // result.
    val tryClose: () -> Unit = { if (backpedal) onClose() else backpedal = true }

    Dialog(onDismissRequest = tryClose,
        properties = DialogProperties(dismissOnBackPress = true, dismissOnClickOutside = true)) {
        Surface(shape = RoundedCornerShape(18.dp), color = MaterialTheme.colorScheme.surface) {
            Column(Modifier.padding(18.dp)) {
                Text(tr("发现新版本 v${r.latest}", "New version v${r.latest}"), fontSize = 16.sp,
                    fontWeight = FontWeight.SemiBold, color = accent)
                Spacer(Modifier.height(4.dp))
                Text(tr("当前版本 v${r.current}", "You are on v${r.current}"), fontSize = 11.5.sp,
                    color = MaterialTheme.colorScheme.onSurfaceVariant)
                Spacer(Modifier.height(10.dp))
                if (hasNotes) {
                    // The "full notes" button in the notes block opens the release page; the
                    // download-page button below opens the asset's URL.
                    UpdateNotesBlock(r, accent, openPageAction(ctx, r))
                    Spacer(Modifier.height(8.dp))
                }
                // onDone is the real onClose, so a started install closes the dialog without the
                // two-step confirmation.
                UpdateActionBlock(r, accent, onOpenBrowser = openUrlAction(ctx, r),
                    onCopyLink = copyLinkAction(ctx, r), onDone = onClose)
                if (backpedal) {
                    Text(tr("再点一次就关闭。", "Tap again to close."), fontSize = 11.sp,
                        color = MaterialTheme.colorScheme.onSurfaceVariant)
                }
                Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.End) {
                    TextButton(onClick = tryClose) { Text(tr("稍后", "Later"), fontSize = 12.5.sp) }
                }
            }
        }
    }
}

/**
 * Common dialog frame for the non-update states. It shows a coloured title, an optional
 * indeterminate progress bar, caller content, and a Close button tied to the same onClose as back
 * press and outside tap.
 */
@Composable
private fun UpdateShell(
    title: String, accent: Color, busy: Boolean = false, onClose: () -> Unit,
    content: @Composable ColumnScope.() -> Unit
) {
    Dialog(onDismissRequest = onClose,
        properties = DialogProperties(dismissOnBackPress = true, dismissOnClickOutside = true)) {
        Surface(shape = RoundedCornerShape(18.dp), color = MaterialTheme.colorScheme.surface) {
            Column(Modifier.padding(18.dp)) {
                Text(title, fontSize = 15.sp, fontWeight = FontWeight.SemiBold, color = accent)
                Spacer(Modifier.height(10.dp))
                if (busy) {
                    // No progress value is passed, so this bar is indeterminate.
                    LinearProgressIndicator(Modifier.fillMaxWidth(), color = accent)
                    Spacer(Modifier.height(10.dp))
                }
                content()
                Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.End) {
                    TextButton(onClick = onClose) { Text(tr("关闭", "Close"), fontSize = 12.5.sp) }
                }
            }
        }
    }
}

/**
 * Shows one line naming the channel that answered the check. If the primary channel failed, it
 * says which channel it switched from.
 */
@Composable
fun SourceNote(r: Updater.Result) {
    // A blank channel means there is nothing to report, so nothing is drawn.
    if (r.channel.isBlank()) return
    val text = if (r.fallbackFrom.isNotBlank())
        // 主线路没回应时，说明已经自动换了一条
        tr("${r.fallbackFrom} 这次没连上，已经自动改用 ${r.channel} 了。",
           "${r.fallbackFrom} did not respond, switched to ${r.channel}.")
    else tr("本次从 ${r.channel} 读取。", "Read from ${r.channel}.")
    Text(text, fontSize = 10.5.sp,
        color = MaterialTheme.colorScheme.onSurfaceVariant.copy(alpha = 0.75f), lineHeight = 15.sp)
}

/**
 * Holds the download-and-install state for one result. The main button moves through download,
 * permission request, resume, and retry. Every state is keyed on r, so a different result starts
 * fresh.
 */
@Composable
private fun UpdateActionBlock(
    r: Updater.Result, accent: Color, onOpenBrowser: () -> Unit, onCopyLink: () -> Unit,
    onDone: () -> Unit = {}
) {
    val ctx = LocalContext.current
    val scope = rememberCoroutineScope()
    // True while begin's coroutine is downloading; it disables the main and browser buttons.
    var busy by remember(r) { mutableStateOf(false) }
    // Whole percent from 0 to 100, written by begin's progress callback.
    var progress by remember(r) { mutableStateOf(0) }
    var needPermission by remember(r) { mutableStateOf(false) }
    // Set once the system installer was launched; it switches the status text and shows the
    // browser filename hint.
    var installing by remember(r) { mutableStateOf(false) }
    // Empty means no error. A non-blank value turns the status text red and relabels the main
    // button "Retry".
    var lastError by remember(r) { mutableStateOf("") }
    // 下好的 apk 记在这里——权限没给，下次直接复用，不重新下一遍
    var pending by remember(r) { mutableStateOf<java.io.File?>(null) }

    // 用户从权限页回来：如果已经放行，就清掉“需要权限”的状态，按钮文字也跟着变
    val lifecycle = LocalLifecycleOwner.current.lifecycle
    // Keyed on the lifecycle so the observer is re-registered if the owner changes and removed on
    // dispose.
    DisposableEffect(lifecycle) {
        val obs = LifecycleEventObserver { _, ev ->
            if (ev == Lifecycle.Event.ON_RESUME && needPermission && UpdateApk.canInstall(ctx)) {
                needPermission = false
            }
        }
        lifecycle.addObserver(obs)
        onDispose { lifecycle.removeObserver(obs) }
    }

    Column(Modifier.fillMaxWidth()) {
        // Order decides the message: downloading beats the permission prompt, which beats
        // installing, which beats an error. For example, with busy true, an old lastError is not
        // shown.
        val st = when {
            busy -> tr("正在下载 v${r.latest}… $progress%（不用离开这个页面，下完直接弹出安装）",
                        "Downloading v${r.latest}… $progress% (stay here; the installer opens when it finishes)")
            needPermission -> tr(
                "安装包已经下好了，但系统还没允许本应用「安装应用」。点「继续安装」会带你去开那个开关，开完回来再点一次就好。",
                "The APK is downloaded, but the system has not allowed this app to install packages. “Continue” takes you to that switch; come back and tap it again.")
            installing -> tr("已经打开系统安装界面。装完覆盖旧版即可，不用先卸载。",
                             "The system installer is open. Install over the old version; no need to uninstall first.")
            lastError.isNotBlank() -> lastError
            else -> tr("点「立即更新」直接在这里下载并安装，不用经过浏览器，也不用自己去文件夹里找文件。",
                       "Tap “Update now” to download and install right here — no browser, no hunting for files.")
        }
        Text(st, fontSize = 11.5.sp,
            color = if (lastError.isNotBlank() && !busy) DangerRed else MaterialTheme.colorScheme.onSurfaceVariant,
            lineHeight = 18.sp)
        if (busy) {
            Spacer(Modifier.height(8.dp))
            // Converts the whole percent to the 0..1 range the determinate bar expects; 37 becomes
            // 0.37.
            LinearProgressIndicator(progress = { progress / 100f },
                modifier = Modifier.fillMaxWidth(), color = accent)
        }
        Spacer(Modifier.height(6.dp))
        Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(2.dp),
            verticalAlignment = Alignment.Top) {
            // 主按钮：直接下载并安装
            Button(onClick = {
                if (needPermission && UpdateApk.canInstall(ctx)) {
                    // 刚从权限页回来，已经放行——不用再下一遍
                    resume(ctx, onDone, pending, { pending = it }, scope, { busy = it }, { progress = it },
                        { lastError = it }, { needPermission = it }, r, { installing = it })
                } else if (needPermission) {
                    // Opens the system page for allowing installs. The resume observer above picks
                    // up the change when the user comes back.
                    UpdateApk.openInstallPermission(ctx)
                    Toast.makeText(ctx, tr("打开开关后回到这里点「继续安装」", "Turn the switch on, then come back and tap “Continue”"),
                        Toast.LENGTH_LONG).show()
                } else if (pending != null) {
                    // A file from an earlier attempt exists, so install is retried from it instead
                    // of downloading again.
                    resume(ctx, onDone, pending, { pending = it }, scope, { busy = it }, { progress = it },
                        { lastError = it }, { needPermission = it }, r, { installing = it })
                } else {
                    // No saved file and no permission issue: a fresh download starts. This is also
                    // the "Retry" path after a failure that left no file.
                    begin(scope, { busy = it }, { progress = it }, { lastError = it },
                        { needPermission = it }, ctx, r, onDone,
                        putApk = { pending = it }, setInstalling = { installing = it })
                }
            }, enabled = !busy, shape = RoundedCornerShape(10.dp),
               colors = ButtonDefaults.buttonColors(containerColor = accent)) {
                // Labels follow the same priority as the status text, except that a saved file
                // shows "Continue" even when no permission is missing.
                Text(when {
                    busy -> tr("下载中 $progress%", "Downloading $progress%")
                    needPermission -> tr("继续安装", "Continue")
                    pending != null -> tr("继续安装", "Continue")
                    lastError.isNotBlank() -> tr("重试", "Retry")
                    else -> tr("立即更新", "Update now")
                }, fontSize = 12.5.sp)
            }
            // 兜底：去网页下载，或者复制链接
            TextButton(onClick = onOpenBrowser, enabled = !busy) {
                Text(tr("去网页下载", "Open the download page"), fontSize = 12.5.sp)
            }
            // Copying the link stays enabled during a download, unlike the other two buttons.
            TextButton(onClick = onCopyLink) {
                Text(tr("复制链接", "Copy link"), fontSize = 12.5.sp)
            }
        }
        // The browser hint appears only after an error or once the installer opened, when the user
        // may fall back to a browser.
        if (lastError.isNotBlank() || installing) {
            // 改用浏览器下载时的文件名提示
            Text(tr("如果改用浏览器下载：Gitee 有时会把文件存成「…apk.zip」，把结尾的 .zip 删掉就能正常安装。",
                    "If you use a browser: Gitee sometimes saves the file as “…apk.zip”; delete the trailing .zip and it installs fine."),
                fontSize = 10.5.sp, color = MaterialTheme.colorScheme.onSurfaceVariant.copy(alpha = 0.85f),
                lineHeight = 15.sp, modifier = Modifier.padding(top = 4.dp))
        }
    }
}

// 开始下载并安装，进度和结果通过回调写回各个状态
@Suppress("LongParameterList")
private fun begin(
    scope: kotlinx.coroutines.CoroutineScope, setBusy: (Boolean) -> Unit, setProgress: (Int) -> Unit,
    setError: (String) -> Unit, setPermission: (Boolean) -> Unit, ctx: Context,
    r: Updater.Result, onDone: () -> Unit, putApk: (java.io.File?) -> Unit, setInstalling: (Boolean) -> Unit
) {
    // Clears the previous attempt's progress, error and permission flag before starting, so stale
    // state does not show during the new download.
    setBusy(true); setProgress(0); setError(""); setPermission(false)
    scope.launch {
        // Progress is reported only when the total size is known and positive; with an unknown
        // length the bar stays at 0. Example: done 512, total 2048 gives 25.
        val fetched = UpdateApk.fetchAndInstall(ctx, r.url, r.latest) { done, total ->
            if (total > 0) setProgress((done * 100 / total).toInt())
        }
        // The returned file is stored whatever the outcome, so a permission or failure retry can
        // reuse it. busy is cleared before the outcome is applied.
        putApk(fetched.apk); setBusy(false)
        // Started marks installing and closes the dialog through onDone. NeedPermission flips the
        // button into the settings path. Failed shows the reason as the error.
        when (val o = fetched.outcome) {
            is UpdateApk.Outcome.Started -> { setInstalling(true); onDone() }
            is UpdateApk.Outcome.NeedPermission -> setPermission(true)
            is UpdateApk.Outcome.Failed -> setError(o.reason)
        }
    }
}

/**
 * Continues an install from a saved APK without downloading again. It runs directly on the
 * caller's thread, with no coroutine.
 */
private fun resume(
    ctx: Context, onDone: () -> Unit, pending: java.io.File?, putApk: (java.io.File?) -> Unit,
    scope: kotlinx.coroutines.CoroutineScope, setBusy: (Boolean) -> Unit, setProgress: (Int) -> Unit,
    setError: (String) -> Unit, setPermission: (Boolean) -> Unit, r: Updater.Result, setInstalling: (Boolean) -> Unit
) {
    // With nothing saved, this is just a fresh begin.
    if (pending == null) { begin(scope, setBusy, setProgress, setError, setPermission, ctx, r, onDone, putApk, setInstalling); return }
    // On Started, needPermission is also cleared, since this path is reached after the permission
    // step.
    when (val o = UpdateApk.retryInstall(ctx, pending)) {
        is UpdateApk.Outcome.Started -> { setInstalling(true); setPermission(false); onDone() }
        is UpdateApk.Outcome.NeedPermission -> setPermission(true)
        is UpdateApk.Outcome.Failed -> setError(o.reason)
    }
}

/**
 * Draws the digest's picked notes: a highlighted one-line summary, then per-item entries each with
 * a platform tag, title and detail lines, and a link to the full page.
 */
@Composable
private fun UpdateNotesBlock(r: Updater.Result, accent: Color, onOpenPage: () -> Unit) {
    // No digest or no pick means no block at all; the caller also checks this before reserving
    // space.
    val pick = r.digest?.pick(AppPrefs.lang == "en") ?: return
    // A pick with neither a summary nor items draws nothing, not even the full-notes button.
    if (pick.brief.isBlank() && pick.items.isEmpty()) return
    // 一句话摘要：浅底块，一眼扫到“这版主要干啥”
    if (pick.brief.isNotBlank()) {
        Surface(Modifier.fillMaxWidth(), shape = RoundedCornerShape(10.dp),
            color = accent.copy(alpha = 0.07f)) {
            Column(Modifier.padding(horizontal = 11.dp, vertical = 9.dp)) {
                Text(pick.brief, fontSize = 12.5.sp, lineHeight = 19.sp,
                    color = MaterialTheme.colorScheme.onSurface)
            }
        }
    }
    if (pick.items.isNotEmpty()) {
        Spacer(Modifier.height(4.dp))
        // A 1 dp divider goes before every item except the first, so dividers only separate
        // entries.
        pick.items.forEachIndexed { i, p ->
            if (i > 0) Surface(Modifier.fillMaxWidth().height(1.dp),
                color = MaterialTheme.colorScheme.outlineVariant.copy(alpha = 0.35f)) {}
            Column(Modifier.padding(vertical = 7.dp)) {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    PlatformTag(p.platform)
                    Text(p.title, fontSize = 12.sp, fontWeight = FontWeight.SemiBold,
                        lineHeight = 17.sp, color = MaterialTheme.colorScheme.onSurface,
                        modifier = Modifier.padding(start = 6.dp))
                }
                if (p.lines.isNotEmpty()) {
                    Spacer(Modifier.height(2.dp))
                    // Detail lines are joined into one Text with newlines rather than one Text per
                    // line.
                    Text(p.lines.joinToString("\n"), fontSize = 11.5.sp, lineHeight = 17.sp,
                        color = MaterialTheme.colorScheme.onSurfaceVariant)
                }
            }
        }
    }
    // 完整说明去页面看
    Row(Modifier.fillMaxWidth().padding(top = 2.dp),
        horizontalArrangement = Arrangement.End, verticalAlignment = Alignment.Top) {
        TextButton(onClick = onOpenPage, modifier = Modifier) {
            Text(tr("看完整说明", "Full release notes"), fontSize = 12.sp)
        }
    }
}

/** 平台小标签：安卓/Windows 一眼区分，两端共用也标清楚 */
@Composable
private fun PlatformTag(platform: String) {
    // Only the exact strings "win" and "android" get their own tags; any other value, including
    // blank, is labelled as shared by both.
    val (label, fg, bg) = when (platform) {
        "win" -> Triple("Windows", Color(0xFF2B5BD0), Color(0xFFEEF4FF))
        "android" -> Triple(tr("安卓", "Android"), Color(0xFF1A7F45), Color(0xFFEAF7EE))
        else -> Triple(tr("两端", "Both"), Color(0xFF6B3FC4), Color(0xFFF3EEFE))
    }
    // The large corner radius exceeds half the tag height, so the tag is drawn as a pill.
    Surface(shape = RoundedCornerShape(999.dp), color = bg) {
        Text(label, fontSize = 10.sp, fontWeight = FontWeight.Medium, color = fg,
            modifier = Modifier.padding(horizontal = 6.dp, vertical = 1.dp))
    }
}

/**
 * Tries to open the URL in an external viewer and returns true if the activity started. Any
 * exception falls back to copying the link and returns false.
 */
fun openUrlInBrowser(ctx: Context, url: String): Boolean =
    try {
        // FLAG_ACTIVITY_NEW_TASK is needed for Android to start an activity from a non-Activity
        // context.
        ctx.startActivity(
            android.content.Intent(android.content.Intent.ACTION_VIEW, android.net.Uri.parse(url))
                .addFlags(android.content.Intent.FLAG_ACTIVITY_NEW_TASK)
        ); true
    } catch (e: Exception) {
        // The copy also shows a toast, so the user is told what happened even when no browser
        // could be opened.
        copyLink(ctx, url)
        false
    }

/**
 * Puts the URL on the clipboard, labelled "releases", then shows a toast. If the clipboard service
 * is unavailable, the safe cast skips the copy, but the toast still appears.
 */
internal fun copyLink(ctx: Context, url: String) {
    (ctx.getSystemService(Context.CLIPBOARD_SERVICE) as? ClipboardManager)
        ?.setPrimaryClip(ClipData.newPlainText("releases", url))
    Toast.makeText(ctx, tr("链接已复制，粘到浏览器里打开", "Link copied — paste it into a browser"), Toast.LENGTH_SHORT).show()
}

// 预览更新说明用的样例结果
fun sampleResultForNotes(): Updater.Result = Updater.Result(
    ok = true, current = "1.0.0.0", latest = "1.0.0.1", hasUpdate = true,
    strong = false,
    digest = ReleaseDigest.of(
        "更新级别：建议\n\n> **一句话**：翻页节奏更接近手指，悬浮球位置不再重置。\n\n" +
            "## 1. 修复：个别机型上悬浮球会回到默认位置（安卓）\n\n拖动后保存的坐标现在会正确恢复。\n"
    )
)

/**
 * Update dialog for one Updater.Result with two views: the normal view and a plea view, which is
 * entered only by trying to close while the update is strong.
 */
@Composable
private fun UpdateResultDialog(
    r: Updater.Result,
    checking: Boolean,
    hasDigest: Boolean,
    onClose: () -> Unit,
    onCheckNow: () -> Unit,
    onInstall: (String) -> Unit,
) {
    val ctx = LocalContext.current
    // Never strong while a check is running or when no latest version is known; besides the
    // result's urgency, UpdateSample.isRecommended alone can force it on.
    val strong = !checking &&
        r.latest != null &&
        (r.strong || UpdateSample.isRecommended)
    // Order matters: offline or unknown versions take the theme colour before strong is tested,
    // and strong (amber) beats a plain update (purple).
    val accent = when {
        !r.ok || r.current == null || r.latest == null -> MaterialTheme.colorScheme.primary
        strong -> WarnAmber
        r.hasUpdate -> BrandIndigo
        else -> SuccessGreen
    }
    // Closing a strongly recommended update first asks the user to reconsider.
    var pleading by remember { mutableStateOf(false) }
    // Back press, outside tap and the header close button all land here, so a strong dialog never
    // closes on the first try. Only the plea view's skip button calls onClose directly.
    val tryClose: () -> Unit = { if (strong) pleading = true else onClose() }

    Dialog(
        onDismissRequest = tryClose,
        properties = DialogProperties(usePlatformDefaultWidth = false),
    ) {
        Surface(
            modifier = Modifier.fillMaxWidth(0.86f),
            shape = RoundedCornerShape(24.dp),
            color = MaterialTheme.colorScheme.surface,
            contentColor = MaterialTheme.colorScheme.onSurface,
            tonalElevation = 6.dp,
        ) {
            // Cap the height so long content scrolls and the buttons stay reachable.
            val maxDialogHeight =
                (LocalConfiguration.current.screenHeightDp * 0.84f).dp
            // heightIn comes before verticalScroll so the scroll area is bounded; on an 800 dp
            // screen the cap is 672 dp. padding comes after it so the padding scrolls with the
            // content.
            Column(
                modifier = Modifier
                    .heightIn(max = maxDialogHeight)
                    .verticalScroll(rememberScrollState())
                    .padding(22.dp),
            ) {
                // Header: title and close button.
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Text(
                        text = when {
                            // pleading can stay true after strong turns false, for example when a
                            // check starts, so the non-strong plea wording is still reachable.
                            pleading && strong -> tr("再看一眼，好吗？", "One more look?")
                            pleading -> tr("确定先不更新吗？", "Skip this update?")
                            strong -> tr("强烈建议更新到 v", "Strongly recommended: v") + r.latest
                            else -> tr("发现新版本 v", "New version v") + r.latest
                        },
                        modifier = Modifier.weight(1f),
                        color = if (!pleading) accent else MaterialTheme.colorScheme.onSurface,
                        fontSize = 17.sp,
                        fontWeight = FontWeight.Bold,
                    )
                    TextButton(
                        onClick = { if (pleading) pleading = false else tryClose() },
                    ) {
                        Icon(
                            imageVector = if (pleading) Icons.Outlined.ArrowBack else Icons.Default.Close,
                            contentDescription = if (pleading) {
                                tr("返回", "Back")
                            } else {
                                tr("关闭", "Close")
                            },
                            tint = MaterialTheme.colorScheme.onSurfaceVariant,
                        )
                    }
                }
                if (!pleading) {
                    Spacer(Modifier.height(6.dp))
                    // A 999 dp radius is clamped to half the badge height, which gives a pill
                    // shape at any text size.
                    Surface(
                        shape = RoundedCornerShape(999.dp),
                        color = accent.copy(alpha = 0.12f),
                    ) {
                        Row(
                            modifier = Modifier.padding(horizontal = 10.dp, vertical = 4.dp),
                            verticalAlignment = Alignment.CenterVertically,
                        ) {
                            Icon(
                                imageVector = if (strong) Icons.Outlined.PriorityHigh else Icons.Outlined.NewReleases,
                                contentDescription = null,
                                tint = accent,
                                modifier = Modifier.size(13.dp),
                            )
                            Spacer(Modifier.width(4.dp))
                            Text(
                                text = if (strong) tr("强烈建议", "Recommended") else tr("推荐更新", "Suggested"),
                                color = accent,
                                fontSize = 11.sp,
                                fontWeight = FontWeight.Bold,
                            )
                        }
                    }
                }
                Spacer(Modifier.height(9.dp))
                // The source note shows in both views.
                SourceNote(r)
                Spacer(Modifier.height(4.dp))
                Text(
                    text = when {
                        // This text quotes the "Keep the old version" label used by the bottom
                        // button; change both together.
                        pleading && strong -> tr(
                            "这个版本修的是一上手就会碰到的问题——旧版里那些反复出错、只能一遍遍重来的地方，",
                            "This version fixes things you hit right away — the spots that kept failing in the old build",
                        ) + tr(
                            "新版已经处理好了。花一分钟换上，往后能省下不少时间。\n\n",
                            " have been sorted out. One minute to install saves you a lot of retries.\n\n",
                        ) + tr(
                            "当然，换不换还是你说了算：点「我还是要用旧版」就能继续用，下次打开只会再提醒你一次。",
                            "It is still your call: tap “Keep the old version” and nothing changes; you'll be reminded once next time.",
                        )
                        pleading -> tr(
                            "不更新也能照常用，只是新版顺手修了几个小毛病，用起来更稳。\n\n",
                            "You can keep using the old build; the new one just smooths a few rough edges.\n\n",
                        ) + tr(
                            "下次打开还会再提醒一次，到时候想换也来得及。",
                            "You'll be reminded once next launch, so there's still time to switch.",
                        )
                        // With a digest, the key-changes lead replaces the strong wording even
                        // when strong is true.
                        hasDigest -> tr("当前是 v", "You are on v") + r.current +
                            tr("。这一版的关键改动就是下面这几条，完整说明在发布页。",
                                "; these are the key changes — the full notes are on the release page.")
                        strong -> tr("当前是 v", "You are on v") + r.current +
                            tr("。这一版修了一直在影响使用的问题，强烈建议尽快换上——",
                                "; this build fixes problems that were affecting normal use, so updating soon is worth it —") +
                            tr("更新只要一分钟，原来的设置和用法都不变。",
                                " it takes a minute and your settings stay as they are.")
                        else -> tr("当前是 v", "You are on v") + r.current +
                            tr("。新版修了几个已知问题，用起来更稳——",
                                "; the new build fixes a few known issues and runs steadier —") +
                            tr("不更新也能继续用，但新版更省心。",
                                " the old one still works, the new one is just less fuss.")
                    },
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    fontSize = 12.5.sp,
                    lineHeight = 20.sp,
                )
                // The plea step shows only the plea text.
                if (!pleading) {
                Spacer(Modifier.height(10.dp))
                // An empty result URL falls back to Updater.RELEASES_PAGE.
                UpdateNotesBlock(
                    r = r,
                    accent = accent,
                    onOpenPage = { openUrlInBrowser(ctx, r.url.ifEmpty { Updater.RELEASES_PAGE }) },
                )
                Spacer(Modifier.height(12.dp))
                Surface(
                    modifier = Modifier.fillMaxWidth(),
                    shape = RoundedCornerShape(10.dp),
                    color = accent.copy(alpha = 0.08f),
                ) {
                    Column(Modifier.padding(11.dp)) {
                        val updateApk = r.updateAsset
                        // Without an update asset, the size line and the browser-download button
                        // are left out.
                        if (updateApk != null) {
                            val size = r.updateSize
                            // The fast route needs both a size of at least 20 MiB (20,971,520
                            // bytes) and a non-empty GHPROXY. A 25 MiB asset uses it; a 15 MiB
                            // asset does not.
                            val useAccel = size >= 20L * 1024 * 1024 && BuildConfig.GHPROXY.isNotEmpty()
                            Row(verticalAlignment = Alignment.CenterVertically) {
                                Text(
                                    tr(
                                        "这一版的 app 本体 ${mb(size)} ——通常几分钟，慢时十几分钟；别的线路同样会绕到跟镜像一样的节点去排队，只会更慢",
                                        "The app itself is ${mb(size)} this release — usually minutes (up to about fifteen when crowded); other routes land on the same queue as the mirror, only slower",
                                    ),
                                    modifier = Modifier.weight(1f),
                                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                                    fontSize = 12.sp,
                                    lineHeight = 20.sp,
                                )
                                Spacer(Modifier.width(8.dp))
                                TextButton(
                                    onClick = { downloadWith(ctx, updateApk, fast = useAccel) },
                                    colors = ButtonDefaults.textButtonColors(contentColor = accent),
                                ) { Text(tr("慢？浏览器下载", "Slow? Browser download")) }
                            }
                            Spacer(Modifier.height(6.dp))
                        }
                        // True only when isVivo holds and latest parses to at least 3.1.4: 3.1.4
                        // and 4.0.0 pass, 3.1.3 fails. A null latest gives null, which is not
                        // true, so the result is false.
                        val vivoSafeInstall = isVivo && r.latest?.let { val (a, b, c) = semver(it); a > 3 || (a == 3 && (b > 1 || (b == 1 && c >= 4))) } == true
                        // F-Droid builds, and this branch, show only the installer hand-off note
                        // and no install buttons.
                        if (BuildConfig.FDROID || (isVivo && !vivoSafeInstall)) {
                            Text(
                                tr("↓ 等待下载完成后转交你的系统安装器安装", "↓ When the download finishes, hand it to your system installer"),
                                color = MaterialTheme.colorScheme.onSurfaceVariant,
                                fontSize = 11.5.sp,
                                lineHeight = 20.sp,
                            )
                        } else {
                            Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                                val v = r.latest?.let(::semver)
                                // && binds tighter than ||, so the v != null guard covers only the
                                // version test (latest at least 3.1.7). The device clause stands
                                // on its own.
                                val installOnlyAdvice = v != null &&
                                    (v.first > 3 || (v.first == 3 && (v.second > 1 || (v.second == 1 && v.third >= 7)))) ||
                                    (isVivo && !vivoSafeInstall)
                                // The first label names GHPROXY only as the download route; the
                                // second names it as the install route with the speed figure.
                                val s = if (installOnlyAdvice) {
                                    tr("下载走 ", "Downloads: ") + BuildConfig.GHPROXY
                                } else {
                                    tr("安装走 ", "Installs: ") + BuildConfig.GHPROXY + tr(" 加速，约 6 MB/s", " mirror, ~6 MB/s")
                                }
                                Text(s, color = accent, fontSize = 11.5.sp, lineHeight = 20.sp)
                                Text(
                                    tr(
                                        "这种环境直连基本装不上卡在排队队列，会静默伪装成安装失败让你以为这版坏了；加速约 6 MB/s 的玄机在手机上解密、几分钟内转交安装器。被动下载、没有定时自动检查——浏览器能下就走哪条，想换套路随时可以手动点「检查更新」",
                                        "On locked-down systems a direct install usually stalls in the vendor's verification queue and fails silently — it looks like a broken update. The mirror's trick is that its decryption happens in your phone, so the handoff takes minutes and the result is a real install session. Downloads with a browser save your way; checks are manual, nothing runs on a schedule",
                                    ),
                                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                                    fontSize = 11.sp,
                                    lineHeight = 20.sp,
                                )
                                Row(horizontalArrangement = Arrangement.spacedBy(6.dp), verticalAlignment = Alignment.CenterVertically) {
                                    // Both buttons are disabled when the result has no update
                                    // asset, so neither route ever receives a null asset.
                                    Button(
                                        onClick = { updateApk?.let { installWith(ctx, it) } },
                                        enabled = updateApk != null,
                                        shape = RoundedCornerShape(10.dp),
                                        contentPadding = PaddingValues(horizontal = 18.dp, vertical = 8.dp),
                                        colors = ButtonDefaults.buttonColors(containerColor = accent),
                                    ) { Text(tr("下载并安装更新", "Download and install")) }
                                    // The weighted spacer pushes the second button to the right
                                    // edge of the row.
                                    Spacer(Modifier.weight(1f))
                                    TextButton(
                                        onClick = { updateApk?.let { downloadWith(ctx, it, fast = true) } },
                                        enabled = updateApk != null,
                                    ) { Text(tr("或者，用镜像下载更新", "Or, download using mirror")) }
                                }
                                Text(
                                    tr("↑ 同一版安装包，仅改走向以加速快速下载", "↑ Same installer, only the route is changed to speed up the download"),
                                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                                    fontSize = 11.sp,
                                    lineHeight = 20.sp,
                                )
                            }
                        }
                    }
                }
                }
                Spacer(Modifier.height(10.dp))
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.End,
                    verticalAlignment = Alignment.Top,
                ) {
                    // In the plea view this closes at once; otherwise it goes through tryClose, so
                    // for a strong update it opens the plea view instead.
                    TextButton(
                        onClick = if (pleading) onClose else tryClose,
                    ) {
                        Text(
                            when {
                                // Checked before pleading so a strong update shows the opt-out
                                // wording in the normal view.
                                strong && !pleading -> tr("我还是要用旧版", "Keep the old version")
                                pleading -> tr("确定不更新，关闭", "Skip and close")
                                else -> tr("关闭", "Close")
                            },
                        )
                    }
                    if (pleading) {
                        Spacer(Modifier.width(6.dp))
                        // Like the header's back arrow, this returns from the plea view to the
                        // normal view with the notes and install options.
                        Button(
                            onClick = { pleading = false },
                            shape = RoundedCornerShape(10.dp),
                            colors = ButtonDefaults.buttonColors(containerColor = accent),
                        ) { Text(tr("回去再看看", "Take another look")) }
                    }
                }
            }
        }
    }
}

/** 更新弹窗里的样例开关：为 true 时任何结果都按强烈建议显示。 */
object UpdateSample {
    var isRecommended = false
}

/** 字节数折成 MB，保留一位小数。 */
private fun mb(bytes: Long): String = String.format(java.util.Locale.ROOT, "%.1f MB", bytes / 1048576.0)

/** 版本号的前三段；读不出来时按 0.0.0。 */
private fun semver(text: String): Triple<Int, Int, Int> =
    Updater.ver(text)?.let { Triple(it[0], it[1], it[2]) } ?: Triple(0, 0, 0)

private val isVivo: Boolean get() = Build.MANUFACTURER.equals("vivo", ignoreCase = true)
private val isHuawei: Boolean get() = Build.MANUFACTURER.equals("huawei", ignoreCase = true)

/** 交给浏览器下载；[fast] 时走 GHPROXY 前缀。 */
private fun downloadWith(ctx: Context, url: String, fast: Boolean) {
    openUrlInBrowser(ctx, if (fast) BuildConfig.GHPROXY + url else url)
}

/** 应用内下载并安装；失败就提示原因，缺安装权限就带去授权页。 */
private fun installWith(ctx: Context, url: String) {
    MainScope().launch {
        when (val o = UpdateApk.fetchAndInstall(ctx, url, "").outcome) {
            is UpdateApk.Outcome.Started -> Unit
            is UpdateApk.Outcome.NeedPermission -> UpdateApk.openInstallPermission(ctx)
            is UpdateApk.Outcome.Failed -> Toast.makeText(ctx, o.reason, Toast.LENGTH_LONG).show()
        }
    }
}
