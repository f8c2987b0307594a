/*
 * Splits a release-notes body into a Chinese part and an English part, then derives from each part
 * a short brief and a list of titled bullet groups. The split happens at the first English
 * "release notes" or "what's new" level-one heading. of() runs splitLang, then brief and items on
 * each part. Both of those use plain() to strip inline markdown and clip() to cut text to a
 * length. Digest.pick then picks a language, falling back to the other when the chosen part is
 * empty.
 */
package com.dratelix.autoswipe

/**
 * 把一条 release notes（body 字符串）拆成中/英两段，各自抽出**一句话概要**和
 * **按小标题分组的要点**。
 *
 * 只做读取：不输出 markdown，也不改动原文。
 * 不做 markdown 渲染，只做**剥内联标记取纯文本**。
 */
object ReleaseDigest {

    /** 从 [body] 抽出中/英简报；英文段为空时 en 为 null。 */
    fun of(body: String?): Digest {
        // A null body is treated as empty, so zh still exists but has an empty brief and no items.
        val (zhRaw, enRaw) = splitLang(body ?: "")
        val zh = Notes(brief(zhRaw, MAX_BRIEF_ZH), items(zhRaw))
        // zh is always built here; only en can be null, and only when the English part is blank.
        val en = if (enRaw.isBlank()) null else Notes(brief(enRaw, MAX_BRIEF_EN), items(enRaw))
        return Digest(zh, en)
    }

    /** [of] 的结果：中文段与英文段。 */
    data class Digest(val zh: Notes?, val en: Notes?) {
        /** 按 [en] 取对应语言；不可用时退到另一种，都不可用返回 null。 */
        fun pick(en: Boolean): Notes? {
            // A part is usable only when it has a non-blank brief or at least one item.
            fun usable(notes: Notes?) = notes != null && (notes.brief.isNotBlank() || notes.items.isNotEmpty())
            // For example, pick(true) returns zh when en has an empty brief and no items, and
            // returns null if zh is also unusable.
            return (if (en) this.en else zh).takeIf { usable(it) } ?: (if (en) zh else this.en).takeIf { usable(it) }
        }
    }

    data class Notes(val brief: String, val items: List<Note>)

    /** 一组要点：标题、平台（both / win / android）、要点行。 */
    data class Note(val title: String, val platform: String, val lines: List<String>)

    const val MAX_BRIEF_EN = 150
    const val MAX_BRIEF_ZH = 100
    private const val MAX_ITEMS = 8
    private const val MAX_ITEM_CHARS = 360
    /**
     * Group 1 holds the hashes, so its length is the heading level. Group 2 is the heading text
     * without any closing hashes.
     */
    private val HEAD = Regex("""^\s{0,3}(#{1,6})\s+(.*?)\s*#*\s*$""")
    private val FENCE = Regex("""^\s*(?:```|~~~)""")
    private val BRIEF_MARK = Regex(
        """(一句话(?:结论|概括)?|一行概括|摘要|要点|in\s+one\s+line|at\s+a\s+glance|tl;?dr|summary|highlight)""",
        RegexOption.IGNORE_CASE,
    )
    /**
     * Matches a trailing bracketed tag in ASCII or full-width brackets, such as "新功能（Windows）",
     * capturing the text inside the brackets.
     */
    private val PLAT_TAIL = Regex("""\s*[（(\[【]([^（）()\[\]【】]+)[）)\]】]\s*$""")
    private val NAV = Regex(
        """^[\s*>\[]*(?:english|中文|简体中文|繁體中文)[\s*\]]*(?:\([^)]*\))?\s*[|｜/·]|\]\(#[\w-]*\)|""" +
            """^[\s#*>\[-]*(?:目录|table\s+of\s+contents|contents|toc)[\s*:：\]]*$|回到顶部|返回顶部|back\s+to\s+top""",
        RegexOption.IGNORE_CASE,
    )
    private val CONFIG = Regex(
        """^(?:更新级别|更新说明|版本(?:说明)?|update\s*level|version)\s*[：:]""",
        RegexOption.IGNORE_CASE,
    )
    private val SKIP_TITLE = Regex(
        """^(?:下载|校验|目录|附件|(?:downloads?|checksums?|contents)\b)""",
        RegexOption.IGNORE_CASE,
    )
    /** 概要标记之后、正文之前的记号与标点。 */
    private val BRIEF_TRIM = charArrayOf('*', '_', ':', '：', ' ', '-', '–', '—', '|', '｜')
    private val LIST_MARK = Regex("""^\s*(?:[-*+•·]\s+|\d+[.)]\s+|\d+、\s*)""")
    private val QUOTE_MARK = Regex("""^\s*(?:>\s*)+""")

    private fun splitLang(body: String): Pair<String, String> {
        val lines = body.replace("\r\n", "\n").replace("\r", "\n").split("\n")
        var cut = -1
        for ((i, l) in lines.withIndex()) {
            // The heading must start with "# ", contain no CJK character and mention release notes
            // or what's new. The English part starts at and includes this line.
            if (l.startsWith("# ") &&
                !Regex("""[\u4e00-\u9fff]""").containsMatchIn(l) &&
                Regex("""release\s*notes?|what'?s\s*new""", RegexOption.IGNORE_CASE).containsMatchIn(l)
            ) {
                cut = i; break
            }
        }
        // Without such a heading, the whole body, as given, becomes the Chinese part.
        if (cut < 0) return body to ""
        return lines.subList(0, cut).joinToString("\n") to lines.subList(cut, lines.size).joinToString("\n")
    }

    private fun brief(section: String, limit: Int): String {
        val lines = section.split("\n")

        // 先找带概要标记的行（遇到第一个 `## ` 标题为止）
        for (raw in lines) {
            val t = raw.trim()
            if (t.isEmpty()) continue
            if (t.startsWith("#")) {
                if (t.startsWith("## ")) break
                continue
            }
            if (NAV.containsMatchIn(t) || CONFIG.containsMatchIn(plain(t))) continue
            // The marker must start within the first 24 characters. For "**TL;DR**: Faster sync
            // across devices", the rest after the marker is trimmed of "**: " and yields "Faster
            // sync across devices".
            val m = BRIEF_MARK.find(t.take(24)) ?: continue
            val rest = plain(t.substring(m.range.last + 1).trimStart(*BRIEF_TRIM)).trimStart(*BRIEF_TRIM)
            // Text shorter than 8 characters after the marker is ignored, and the search moves to
            // the next line.
            if (rest.length >= 8) return clip(rest, limit)
        }

        // 没有标记行：取首段正文
        val buf = ArrayList<String>()
        var inFence = false
        // Second pass: skips leading blanks, headings, rules, tables and lines starting with <, !
        // or [. It then gathers plain lines until a paragraph break, or a sentence end once the
        // text exceeds 30 characters.
        for (raw in lines) {
            val t = raw.trim()
            // Fence lines toggle the state, and everything inside a fence is skipped.
            if (FENCE.containsMatchIn(t)) { inFence = !inFence; continue }
            if (inFence) continue
            if (t.isEmpty() || t.startsWith("#") || t.startsWith("---") || t.startsWith("|")) {
                if (buf.isEmpty()) continue
                break
            } else if (t[0] !in "<![" && !NAV.containsMatchIn(t) && !CONFIG.containsMatchIn(plain(t))) {
                buf.add(plain(t))
                if (!t.endsWith("。") && !t.endsWith(".") && !t.endsWith("！") &&
                    !t.endsWith("!") && !t.endsWith("？") && !t.endsWith("?")
                ) continue
                // A short first sentence such as "修复若干问题。" (7 characters) does not end the brief;
                // gathering continues.
                if (buf.sumOf { it.length } <= 30) continue
                break
            } else {
                if (buf.isEmpty()) continue
                break
            }
        }
        val joined = buf.filter { it.isNotBlank() }.joinToString(" ")
        // Under 10 characters there is no brief, and it returns "".
        return if (joined.length >= 10) clip(joined, limit) else ""
    }

    /** 内联记号 → 纯文本。 */
    private fun plain(text: String): String {
        // 先把这类片段暂存并换成编号占位，最后再按编号还原
        val codes = ArrayList<String>()
        val s = Regex("`([^`]+)`").replace(text) { m ->
            codes.add(m.groupValues[1])
            "\u0000${codes.size - 1}\u0000"
        }
        return s
            .replace(Regex("""!\[[^\]]*]\([^)]*\)"""), "")
            .replace(Regex("""\[([^\]]*)]\([^)]*\)""")) { it.groupValues[1] }
            .replace(QUOTE_MARK, "")
            .replace(Regex("""(?:\*\*|__)(.+?)(?:\*\*|__)""")) { it.groupValues[1] }
            .replace(Regex("""(?<![\w*])[*_]([^*_\n]+)[*_](?![\w*])""")) { it.groupValues[1] }
            .replace(LIST_MARK, "")
            .replace(Regex("\u0000(\\d+)\u0000")) { m -> codes.getOrElse(m.groupValues[1].toInt()) { "" } }
            .trim()
    }

    private fun clip(text: String, limit: Int): String {
        val trimmed = text.trim()
        if (trimmed.length <= limit) return trimmed
        val cut = trimmed.substring(0, limit)
        val breakAt = cut.indexOfLast { it in "。！？；.!?;" }
        // Example with limit 100: a sentence break at index 60 gives 61 characters. A break at
        // index 30 (below 50) gives 99 characters, trimmed of trailing commas or colons, plus "…".
        return if (breakAt >= limit / 2) cut.substring(0, breakAt + 1) else cut.substring(0, limit - 1).trimEnd(' ', '，', ',', '、', '：', ':') + "…"
    }

    private fun platform(title: String): String {
        // Returns "" when there is no tag or it names neither platform. The caller then keeps the
        // tag in the title and uses "both".
        val t = PLAT_TAIL.find(title) ?: return ""
        val v = t.groupValues[1].lowercase()
        val w = "windows" in v || "电脑" in v
        val a = "安卓" in v || "android" in v || "手机" in v
        return when {
            w && a -> "both"
            w -> "win"
            a -> "android"
            else -> ""
        }
    }

    private fun items(section: String): List<Note> {
        val out = ArrayList<Note>()
        var title: String? = null
        var key = "both"
        var buf = ArrayList<String>()
        fun flush() {
            if (title == null) return
            val all = ArrayList<String>()
            var used = 0
            for (l in buf) {
                if (l.isBlank()) continue
                // The group shares a 360-character budget and stops once 20 or fewer characters
                // remain. Example: two 200-character lines give the first in full, then the second
                // clipped to 160.
                val room = MAX_ITEM_CHARS - used
                if (room <= 20) break
                val clipped = if (l.length <= room) l else clip(l, room)
                all.add(clipped)
                // The budget is charged the unclipped length up to the room left, not the length
                // clip actually returned.
                used += l.length.coerceAtMost(room)
            }
            // Groups with no kept lines are dropped, as is any group after the eighth.
            if (all.isNotEmpty() && out.size < MAX_ITEMS) out.add(Note(title!!, key, all))
        }
        var inFence = false
        for (raw in section.split("\n")) {
            val line = raw.trimEnd()
            if (FENCE.containsMatchIn(line)) { inFence = !inFence; continue }
            val h = HEAD.find(line)
            // Only levels 1–3 outside fences count as headings; level 1 is skipped without closing
            // the current group. Deeper headings and lines inside fences fall through as ordinary
            // text.
            if (h != null && h.groupValues[1].length <= 3 && !inFence) {
                if (h.groupValues[1].length != 1) {
                    flush()
                    var name = plain(h.groupValues[2])
                    var k = platform(name)
                    if (k.isNotEmpty()) name = PLAT_TAIL.replace(name, "").trim()
                    // Removes leading numbering such as "1. " or "2、".
                    name = Regex("""^\d+\s*[.)、:：]\s*""").replace(name, "").trim()
                    if (name.isEmpty() || SKIP_TITLE.containsMatchIn(name)) {
                        // A skipped or empty title clears the group, so lines up to the next
                        // heading are discarded.
                        title = null; key = "both"; buf = ArrayList(); continue
                    }
                    title = name; if (k.isEmpty()) k = "both"; key = k; buf = ArrayList()
                }
                continue
            }
            if (title != null && line.isNotBlank() && !line.startsWith("---") && !line.startsWith("|")) {
                val p = plain(line)
                if (p.isNotEmpty()) buf.add(p)
            }
        }
        // Closes the last group, since no heading follows it.
        flush()
        return out
    }
}
