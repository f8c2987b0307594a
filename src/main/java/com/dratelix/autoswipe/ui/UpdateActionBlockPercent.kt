package com.dratelix.autoswipe.ui

import androidx.compose.runtime.MutableState

/** 下载进度回调 (bytes, total)：更新百分比（夹在 0..100）。 */
internal fun updateActionBlockPercent(percent: MutableState<Int>): (Long, Long) -> Unit = { bytes, total ->
    percent.value = if (total > 0) (bytes * 100 / total).toInt().coerceIn(0, 100) else 0
}
