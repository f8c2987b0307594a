package com.dratelix.autoswipe.ui

import com.dratelix.autoswipe.Updater
import kotlinx.coroutines.Deferred

/** await 检查任务的结果。 */
internal suspend fun autoUpdateGateResult(
    job: Deferred<Updater.Result>,
): Updater.Result = job.await()
