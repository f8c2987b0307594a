package com.dratelix.autoswipe.ui

import android.content.Context
import com.dratelix.autoswipe.Updater

/** 在浏览器中打开下载链接。 */
internal fun openUrlAction(ctx: Context, r: Updater.Result): () -> Unit = { openUrlInBrowser(ctx, r.url) }
