package com.dratelix.autoswipe

import com.dratelix.autoswipe.ReleaseDigest.Note
import com.dratelix.autoswipe.ui.sampleResultForNotes
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test

class ReleaseDigestTest {
    @Test
    fun sampleNotesGiveTheirBriefAndItem() {
        val zh = sampleResultForNotes().digest!!.pick(en = false)!!
        assertEquals("翻页节奏更接近手指，悬浮球位置不再重置。", zh.brief)
        assertEquals(listOf(Note("修复：个别机型上悬浮球会回到默认位置", "android", listOf("拖动后保存的坐标现在会正确恢复。"))), zh.items)
        assertNull(sampleResultForNotes().digest!!.en)
    }

    private val twoLanguages = """
        [English](#release-notes) | 中文

        ```
        代码里的这行不算正文内容。
        ```
        这一版让**滑动**更稳，`悬浮球`也更好拖。

        ## 改进（Windows / 安卓）
        - 手势时长更自然

        ## 下载
        - AutoSwipe.apk

        # Release notes
        Back to top

        Steadier swipes and a ball that is easier to drag around the screen.

        ## 2. Fixes [Android]
        1. The ball keeps its place after a [restart](https://example.invalid).
        > Thanks to testers ![icon](x.png)
        """.trimIndent()

    @Test
    fun chineseAndEnglishHalvesAreSplitAndRead() {
        val d = ReleaseDigest.of(twoLanguages)
        val zh = d.pick(en = false)!!
        assertEquals("这一版让滑动更稳，悬浮球也更好拖。", zh.brief)
        assertEquals(listOf(Note("改进", "both", listOf("手势时长更自然"))), zh.items)
        val en = d.pick(en = true)!!
        assertEquals("Steadier swipes and a ball that is easier to drag around the screen.", en.brief)
        assertEquals(listOf(Note("Fixes", "android", listOf("The ball keeps its place after a restart.", "Thanks to testers"))), en.items)
    }

    @Test
    fun pickFallsBackToTheOtherLanguage() {
        assertEquals("翻页节奏更接近手指，悬浮球位置不再重置。", sampleResultForNotes().digest!!.pick(en = true)!!.brief)
        assertNull(ReleaseDigest.of("").pick(en = true))
    }
}
