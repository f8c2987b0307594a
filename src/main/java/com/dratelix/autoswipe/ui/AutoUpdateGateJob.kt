package com.dratelix.autoswipe.ui

import com.dratelix.autoswipe.AppPrefs
import com.dratelix.autoswipe.BuildConfig
import com.dratelix.autoswipe.Updater

/** 检查更新任务。 */
internal suspend fun autoUpdateGateJob(): Updater.Result =
    Updater.check(BuildConfig.VERSION_NAME, AppPrefs.updateSource)
