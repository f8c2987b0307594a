/*
 * Holds one composable lambda that draws the home screen's fact list: a padded column of FactRow
 * lines followed by a smaller, muted footnote. Keeping it as a val in an object means the lambda
 * is built once and the same instance is reused on every composition.
 */
package com.dratelix.autoswipe.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

object ComposableSingletonsHomeScreen {
    /**
     * Rows render top to bottom in the order written and start-aligned, so reordering these calls
     * reorders the list.
     */
    internal val facts: @Composable () -> Unit = {
        Column(
            modifier = Modifier.padding(14.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
        ) {
            // The 2–30 s range here and the 0.38–0.64 s range below are literal text; nothing in
            // this code ties them to a runtime value, so they need editing by hand if behaviour
            // changes.
            FactRow(
                text = tr(
                    zh = "每次间隔都在 2–30 秒之间随机取值，不是固定节奏",
                    en = "Every gap is a random 2–30 seconds, not a fixed beat"
                )
            )
            FactRow(
                text = tr(
                    zh = "起手位置每拍都会小幅漂移，轨迹带一点弯曲，先慢、中间快、收尾缓，约 0.38–0.64 秒",
                    en = "Start point drifts a little each time; the path curves and eases in and out, about 0.38–0.64 s"
                )
            )
            FactRow(text = tr("点小球 ▶ 开始，图标变成 ❚❚；再点一下立刻停", "Tap ▶ on the ball to start, it turns ❚❚; tap again to stop"))
            FactRow(
                text = tr(
                    "息屏自动暂停；系统里关掉无障碍开关就彻底停下",
                    "Auto-pauses when the screen turns off; turning accessibility off stops everything"
                )
            )
            FactRow(
                text = tr(
                    "全程本地运行，不联网、不记录你看了什么",
                    "Runs entirely on device; no network, no record of what you watched"
                )
            )
            // A 2.dp gap sets the footnote apart from the fact rows.
            Spacer(modifier = Modifier.height(2.dp))
            // Uses plain Text rather than FactRow, at 80% alpha of onSurfaceVariant and 10.5.sp on
            // a 15.sp line, so it reads as secondary to the rows above.
            Text(
                text = tr(
                    zh = "一次上滑的成功率取决于目标应用：部分应用对无障碍手势有限制，遇到滑不动的界面说明它对这类操作做了限制。",
                    en = "Whether a swipe works depends on the target app: some limit accessibility gestures, and a screen that won't move is that app's restriction."
                ),
                color = MaterialTheme.colorScheme.onSurfaceVariant.copy(alpha = 0.8f),
                fontSize = 10.5.sp,
                lineHeight = 15.sp
            )
        }
    }
}
