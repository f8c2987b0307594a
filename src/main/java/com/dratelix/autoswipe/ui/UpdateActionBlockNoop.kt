package com.dratelix.autoswipe.ui

/** 什么都不做的空回调。 */
internal val updateActionBlockNoop: () -> Unit = {}
