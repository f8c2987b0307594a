/*
 * Holds reusable composable lambdas for the update flow: three ColumnScope notes for checking and
 * failure states, four RowScope labels and one no-op slot. As object vals, each lambda is built
 * once and shared across compositions. The notes share onSurfaceVariant colour and 12.5.sp size so
 * they read as secondary text.
 */
package com.dratelix.autoswipe.ui

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.sp

object ComposableSingletonsUpdateUi {
    /**
     * The explicit \n splits the message into two lines, and the 19.sp line height spaces them.
     */
    internal val autoCheckingNote: @Composable() ColumnScope.() -> Unit = {
        Text(
            text = tr(
                zh = "正在向更新源读一次版本号，不传任何文件。\n网络慢的话可以直接关掉，不影响使用。",
                en = "Reading one version number from the update source; no files are sent.\nIf the network is slow, just close it — nothing breaks."
            ),
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            fontSize = 12.5.sp,
            lineHeight = 19.sp
        )
    }

    internal val manualCheckingNote: @Composable() ColumnScope.() -> Unit = {
        Text(
            text = tr(
                zh = "正在读取发布列表，只读版本号，不发送任何本机内容。",
                en = "Reading the release list — only a version number, nothing from your device."
            ),
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            fontSize = 12.5.sp,
            lineHeight = 19.sp
        )
    }

    /**
     * Unlike the two checking notes, this sets no lineHeight, so it falls back to the inherited
     * text style's line height.
     */
    internal val checkFailedNote: @Composable() ColumnScope.() -> Unit = {
        Text(
            text = tr(
                zh = "没能拿到结果，请检查网络后重试。",
                en = "No result. Check your network and try again."
            ),
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            fontSize = 12.5.sp
        )
    }

    /**
     * The RowScope receiver lets it go straight into a Row-scoped slot such as a Material3
     * button's content; at 13.sp it is larger than the 12.sp labels below.
     */
    internal val updateNowLabel: @Composable() RowScope.() -> Unit = {
        Text(
            text = tr(zh = "好，现在更新", en = "Update now"),
            fontSize = 13.sp
        )
    }

    internal val browserDownloadLabel: @Composable() RowScope.() -> Unit = {
        Text(
            text = tr("用浏览器下载", "Browser download"),
            fontSize = 12.sp
        )
    }

    internal val copyLinkLabel: @Composable() RowScope.() -> Unit = {
        Text(text = tr("复制链接", "Copy link"), fontSize = 12.sp)
    }

    /**
     * Draws nothing.
     */
    internal val empty: @Composable() () -> Unit = {
    }

    /**
     * Smallest label at 11.5.sp; the arrow is part of the text, not a separate icon.
     */
    internal val releasePageLinkLabel: @Composable() RowScope.() -> Unit = {
        Text(
            text = tr(
                zh = "具体详见发布页 →",
                en = "Full notes on the release page →"
            ),
            fontSize = 11.5.sp
        )
    }
}
