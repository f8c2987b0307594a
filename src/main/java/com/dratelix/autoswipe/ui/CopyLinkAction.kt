package com.dratelix.autoswipe.ui

import android.content.Context
import com.dratelix.autoswipe.Updater

/** 复制下载链接。 */
internal fun copyLinkAction(ctx: Context, r: Updater.Result): () -> Unit = { copyLink(ctx, r.url) }
