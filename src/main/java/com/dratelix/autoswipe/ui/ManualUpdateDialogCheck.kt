package com.dratelix.autoswipe.ui

import com.dratelix.autoswipe.AppPrefs
import com.dratelix.autoswipe.Updater

/** 手动检查流程的发起。 */
internal suspend fun manualUpdateDialogCheck(): Updater.Result =
    Updater.check("1.0.1.1", AppPrefs.updateSource)
