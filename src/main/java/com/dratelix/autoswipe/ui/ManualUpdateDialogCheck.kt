package com.dratelix.autoswipe.ui

import com.dratelix.autoswipe.AppPrefs
import com.dratelix.autoswipe.BuildConfig
import com.dratelix.autoswipe.Updater

/** 手动检查流程的发起。 */
internal suspend fun manualUpdateDialogCheck(): Updater.Result =
    Updater.check(BuildConfig.VERSION_NAME, AppPrefs.updateSource)
