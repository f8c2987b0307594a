package com.dratelix.autoswipe.ui

import com.dratelix.autoswipe.AppPrefs
import com.dratelix.autoswipe.Updater

/** 检查更新任务。 */
internal suspend fun autoUpdateGateJob(): Updater.Result =
    Updater.check("1.0.1.1", AppPrefs.updateSource)
