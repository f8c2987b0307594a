package com.dratelix.autoswipe.ui

import android.content.Context
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.outlined.ArrowBack
import androidx.compose.material.icons.outlined.NewReleases
import androidx.compose.material.icons.outlined.PriorityHigh
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import com.dratelix.autoswipe.BuildConfig
import com.dratelix.autoswipe.Updater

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
        (r.urgency == "recommended" || UpdateSample.isRecommended)
    // Order matters: offline or unknown versions take the theme colour before strong is tested,
    // and strong (amber) beats a plain update (purple).
    val accent = when {
        r.offline || r.current == null || r.latest == null -> MaterialTheme.colorScheme.primary
        strong -> UpdateAmber
        r.hasUpdate -> UpdatePurple
        else -> UpdateGreen
    }
    // Closing a strongly recommended update first asks the user to reconsider.
    var pleading by remember { mutableStateOf(false) }
    // Back press, outside tap and the header button all land here, so a strong dialog never closes
    // on the first try. Only the plea view's skip button calls onClose directly.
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
                        onClick = tryClose,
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
                // An empty result URL falls back to BuildConfig.releases.
                UpdateNotesBlock(
                    result = r,
                    accent = accent,
                    onRelease = { viewUrl(ctx, r.url.ifEmpty { BuildConfig.releases }) },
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
                        if (BuildConfig.FDROID || (isHuawei && !vivoSafeInstall)) {
                            Text(
                                tr("↓ 等待下载完成后转交你的系统安装器安装", "↓ When the download finishes, hand it to your system installer"),
                                color = MaterialTheme.colorScheme.onSurfaceVariant,
                                fontSize = 11.5.sp,
                                lineHeight = 20.sp,
                            )
                        } else {
                            val gh = BuildConfig.GHPROXY
                            val dl = r.updateAsset
                            Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                                val v = r.latest?.let(::semver)
                                // && binds tighter than ||, so the v != null guard covers only the
                                // version test (latest at least 3.1.7). The device clause stands
                                // on its own.
                                val installOnlyAdvice = v != null &&
                                    (v.first > 3 || (v.first == 3 && (v.second > 1 || (v.second == 1 && v.third >= 7)))) ||
                                    (isHuawei && !vivoSafeInstall)
                                // The first label names GHPROXY only as the download route; the
                                // second names it as the install route with the speed figure.
                                val s = if (installOnlyAdvice) {
                                    tr("下载走 ", "Downloads: ") + gh
                                } else {
                                    tr("安装走 ", "Installs: ") + gh + tr(" 加速，约 6 MB/s", " mirror, ~6 MB/s")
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
                                    // asset, so installWith only ever receives a non-null asset.
                                    Button(
                                        onClick = { dl?.let { installWith(ctx, it) } },
                                        enabled = dl != null,
                                        shape = RoundedCornerShape(10.dp),
                                        contentPadding = PaddingValues(horizontal = 18.dp, vertical = 8.dp),
                                        colors = ButtonDefaults.buttonColors(containerColor = accent),
                                    ) { Text(tr("下载并安装更新", "Download and install")) }
                                    // The weighted spacer pushes the second button to the right
                                    // edge of the row.
                                    Spacer(Modifier.weight(1f))
                                    TextButton(
                                        onClick = { dl?.let { installWith(ctx, it) } },
                                        enabled = dl != null,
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
                        // The only way back from the plea view to the normal view with the notes
                        // and install options.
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
