package com.dratelix.autoswipe.ui

import android.content.Context
import com.dratelix.autoswipe.Updater

/** 在浏览器中打开更新页。 */
internal fun openPageAction(ctx: Context, r: Updater.Result): () -> Unit = { openUrlInBrowser(ctx, r.page) }
