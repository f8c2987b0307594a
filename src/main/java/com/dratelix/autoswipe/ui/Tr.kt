package com.dratelix.autoswipe.ui

import com.dratelix.autoswipe.AppPrefs

/**
 * 按界面语言取文案：AppPrefs.lang 为 "en" 时取 [en]，否则取 [zh]。
 * lang 是 Compose 状态，切换语言后读取处立即重组。
 */
fun tr(zh: String, en: String): String = if (AppPrefs.lang == "en") en else zh
