/*
 * Checks for a newer app build by reading release lists from the GitHub and Gitee release APIs and
 * picking the highest-versioned .apk. check turns the source setting into a channel order with
 * resolve and order, downloads each channel's JSON with fetch and hands it to parse, returning the
 * first usable result tagged with the channel and any fallback. parse uses ver, cmp and fmt for
 * four-part versions, allowedDownload to vet every URL it keeps, and isStrongUpdate to mark urgent
 * updates. All network work here blocks the calling thread.
 */
package com.dratelix.autoswipe

import com.dratelix.autoswipe.ui.tr
import java.net.HttpURLConnection
import java.net.URL
import org.json.JSONArray

object Updater {

    const val GITHUB_REPO = "sample-dev/auto-swipe"      // 发布仓库（下载链接）
    const val GITEE_REPO = "sample-mirror/auto-swipe"      // 镜像更新源 Gitee
    const val RELEASES_PAGE = "https://github.com/sample-dev/auto-swipe/releases/latest"
    const val GITEE_PAGE = "https://gitee.com/sample-mirror/auto-swipe/releases/latest"

    private const val ASSET_SUFFIX = ".apk"   // GitHub / Gitee 资源后缀一致，统一小写比对

    // 下载安装包只放行可信主机（防被替换成恶意下载页）
    val ALLOWED_HOSTS: List<String> = listOf(
        "github.com", "objects.githubusercontent.com",
        "release-assets.githubusercontent.com", "codeload.github.com",
        "gitee.com"
    )

    /** 单个更新源（镜像）。API 返回结构一致可统一解析；自定义更新源改这里接一个。 */
    data class Channel(val name: String, val label: String, val api: String, val page: String)

    /** 默认两个源 = GitHub + Gitee。 */
    val GITHUB = Channel(
        "github", "GitHub",
        "https://api.github.com/repos/$GITHUB_REPO/releases?per_page=20",
        RELEASES_PAGE)
    val GITEE = Channel(
        "gitee", "Gitee",
        "https://gitee.com/api/v5/repos/$GITEE_REPO/releases?per_page=20",
        GITEE_PAGE)

    /**
     * When ok is false, only current, detail and possibly url are meaningful; latest is always a
     * four-part string built by fmt when ok is true.
     */
    data class Result(
        val ok: Boolean, val current: String, val latest: String = "",
        val hasUpdate: Boolean = false, val url: String = RELEASES_PAGE,
        val detail: String = "", val strong: Boolean = false, val channel: String = "",
        // 从更新说明解析出的摘要信息（ReleaseDigest）
        val digest: ReleaseDigest.Digest? = null,
        // 实际使用的源对应的发布页（GitHub 或 Gitee）
        val page: String = RELEASES_PAGE,
        // 主源没解析出可装的包、改从其它源兜底时，记下主源名。空 = 没回退。
        // 告诉用户是从哪个源拿的版本，别让人误以为是当前推荐的那个源
        val fallbackFrom: String = "",
        // 选中的 .apk 资源的下载地址与大小；结果来自没有资源的 tag 时为 null / 0
        val updateAsset: String? = null, val updateSize: Long = 0)

    fun allowedDownload(url: String?): Boolean {
        if (url.isNullOrBlank()) return false
        val host = try { URL(url).host.lowercase() } catch (e: Exception) { return false }
        // HTTPS only; host must be exactly or a subdomain of an allowed host
        if (!url.startsWith("https://", true)) return false
        return ALLOWED_HOSTS.any { host == it || host.endsWith(".$it") }
    }

    /** 选源：env「auto(默认) | github | gitee」。auto 用预设判断但仍支持自动回退。 */
    fun preferGitee(): Boolean = AppPrefs.envPrefersGitee

    /**
     * Null and any unrecognised value fall back to the preset, and matching ignores case, so
     * "GitHub" gives false.
     */
    fun resolve(source: String? = "auto"): Boolean = when (source?.lowercase() ?: "auto") {
        "gitee" -> true; "github" -> false; else -> preferGitee()
    }
    /**
     * Always returns both channels, with the preferred one first and the other as the fallback.
     */
    fun order(preferGitee: Boolean = Updater.preferGitee()): List<Channel> =
        if (preferGitee) listOf(GITEE, GITHUB) else listOf(GITHUB, GITEE)

    /**
     * 检查更新（阻塞，须在后台线程调用）。按优先级尝试各源，首个成功返回。
     * 失败时给出「具体原因」（含每个源各自的错误+解析失败），而不是一句笼统的「无网络」。
     */
    fun check(current: String, source: String = "auto"): Result {
        // Collects one message per channel that failed, so the final detail can explain each
        // source separately.
        val reasons = ArrayList<String>()
        // lastPage holds the release page of the most recent channel that answered with valid JSON
        // but had nothing installable.
        val chans = order(resolve(source)); val primary = chans.first(); var lastPage: String? = null
        for (ch in chans) {
            // Timeouts, DNS errors and non-2xx responses (thrown by fetch as "HTTP 404" and
            // similar) skip to the next channel.
            val body = try { fetch(ch.api) } catch (e: Exception) {
                reasons.add("${ch.label}: ${e.message ?: e.javaClass.simpleName}"); continue
            }
            val r = try { parse(body, current, ch.page) } catch (e: Exception) {
                reasons.add("${ch.label}: JSON ${e.message ?: "parse error"}"); continue
            }
            // For example, if Gitee is preferred but fails and GitHub succeeds, the result carries
            // channel "GitHub" and fallbackFrom "Gitee".
            if (r != null) return r.copy(channel = ch.label,
                // 非主源 → 明示发生了回退，不静默切源
                fallbackFrom = if (ch.label != primary.label) primary.label else "")
            // A null from parse means the JSON was read but no release produced a version.
            reasons.add(ch.label + tr(": 没有适用于安卓的安装包", ": no Android package found")); lastPage = ch.page
        }
        val detail = reasons.joinToString(" | ")
        // At least one source was reachable, so the URL points to its release page for a manual
        // look, and the reasons are joined with " | ".
        if (lastPage != null) return Result(false, current, detail = detail, url = lastPage)
        return Result(false, current,
            detail = tr("连不上 Gitee 和 GitHub，可能是网络、代理或安全软件拦住了。",
                "Cannot reach Gitee or GitHub — network, proxy or a security app may be blocking them.") +
                (if (detail.isNotBlank()) "\n$detail" else ""))
    }

    /**
     * 解析 releases JSON（GitHub/Gitee 同构）。取安装包版本号最高的那个；
     * 所有 release 都不带资源时，退回版本号最高的 tag。
     */
    fun parse(text: String, current: String, pageFallback: String): Result? {
        val curV = ver(current) ?: intArrayOf(0, 0, 0, 0)
        val arr = JSONArray(text)
        // The highest asset version wins regardless of release order: all releases are scanned and
        // whichever has the highest ASSET version is kept, independent of position.
        var bestHasAssets = false
        var bestAssetVer: IntArray? = null
        var bestAssetUrl = ""
        var bestAssetStrong = false
        var bestAssetBody = ""
        var bestAssetSize = 0L
        // Fallback (only when no release carries any assets): highest release tag.
        var bestTagVer: IntArray? = null
        var bestTagUrl = ""        // release page of that tag (html_url if allowed, else pageFallback)
        var bestTagStrong = false
        var bestTagBody = ""
        for (i in 0 until arr.length()) {
            val rel = arr.optJSONObject(i) ?: continue
            // Drafts are skipped, but prereleases are not filtered.
            if (rel.optBoolean("draft")) continue
            // A blank or non-allowed html_url falls back to pageFallback.
            var relUrl = rel.optString("html_url"); if (relUrl.isBlank()) relUrl = pageFallback
            if (!allowedDownload(relUrl)) relUrl = pageFallback
            val relBody = rel.optString("body")
            val strong = isStrongUpdate(relBody)
            val tagVer = ver(rel.optString("tag_name"))
            // A strict greater-than keeps the first of several equal tags.
            if (tagVer != null && (bestTagVer == null || cmp(tagVer, bestTagVer) > 0)) {
                bestTagVer = tagVer; bestTagUrl = relUrl; bestTagStrong = strong; bestTagBody = relBody
            }
            val assets = rel.optJSONArray("assets") ?: continue
            // This flag is set even when none of the assets are .apk files; in that case the tag
            // fallback is disabled and parse returns null.
            if (assets.length() > 0) bestHasAssets = true
            for (j in 0 until assets.length()) {
                val a = assets.optJSONObject(j) ?: continue
                val n = a.optString("name")
                // The comparison is case-insensitive, so "AutoSwipe.APK" is accepted.
                if (!n.lowercase().endsWith(ASSET_SUFFIX)) continue
                // The version comes from the asset file name, not from the tag:
                // "autoswipe-1.4.2.apk" gives [1,4,2,0], and names without a version are ignored.
                val v = ver(n) ?: continue
                // Use the asset's own download URL if it is an allowed host, else the release page URL.
                val url = a.optString("browser_download_url")
                // A download URL on a host that is not allowed is replaced by the vetted release
                // page rather than dropped.
                val dl = if (allowedDownload(url)) url else relUrl
                if (bestAssetVer == null || cmp(v, bestAssetVer) > 0) {
                    bestAssetVer = v; bestAssetUrl = dl; bestAssetStrong = strong
                    bestAssetBody = relBody; bestAssetSize = a.optLong("size")
                }
            }
        }
        if (bestAssetVer != null)
            // url and updateAsset both carry the chosen download. page is the channel's
            // latest-release page, not the release's html_url.
            return Result(true, current, fmt(bestAssetVer), cmp(bestAssetVer, curV) > 0,
                bestAssetUrl, strong = bestAssetStrong, digest = ReleaseDigest.of(bestAssetBody),
                page = pageFallback, updateAsset = bestAssetUrl, updateSize = bestAssetSize)
        // A tag is used only when no release carried any asset, so the result has no updateAsset
        // and a size of 0.
        if (!bestHasAssets && bestTagVer != null)
            return Result(true, current, fmt(bestTagVer), cmp(bestTagVer, curV) > 0,
                bestTagUrl, strong = bestTagStrong, digest = ReleaseDigest.of(bestTagBody),
                page = pageFallback)
        return null
    }

    private val STRONG_RE = Regex(
        """^[ \t]*(?:更新级别\s*[：:]\s*强烈建议|<!--\s*update\s*:\s*force\s*-->)""",
        setOf(RegexOption.IGNORE_CASE, RegexOption.MULTILINE))

    // 是否强烈建议更新：更新说明里某一行以 update marker 开头（行首可有空白）。
    // 兼容两种形式（都要位于行首，避免正文中间偶然出现就触发）：
    //   纯文本：  更新级别：强烈建议
    //   HTML 注释：  <!-- update: force -->   （GitHub 渲染时不可见）
    // 任一匹配即为强烈建议；不匹配 = 普通可选更新。
    fun isStrongUpdate(body: String?): Boolean {
        if (body.isNullOrBlank()) return false
        return STRONG_RE.containsMatchIn(body)
    }

    // 版本 X.Y[.Z[.W]]，取文本中第一处匹配（tag 前缀如 v 会被跳过），缺的段补 0
    private val VER_RE = Regex("""(\d+)\.(\d+)(?:\.(\d+))?(?:\.(\d+))?""")
    /**
     * For example "v2.10" gives [2,10,0,0] and "1.2.3.4.5" keeps the first four parts. Missing
     * groups are empty strings and become 0, as does a segment too large for Int.
     */
    fun ver(text: String): IntArray? {
        val m = VER_RE.find(text) ?: return null
        return intArrayOf(m.groupValues[1].toIntOrNull() ?: 0,
            m.groupValues[2].toIntOrNull() ?: 0,
            m.groupValues[3].toIntOrNull() ?: 0,
            m.groupValues[4].toIntOrNull() ?: 0)
    }

    /**
     * Segments are compared as numbers, so 1.10 is greater than 1.9, and a shorter array is padded
     * with 0.
     */
    fun cmp(a: IntArray, b: IntArray): Int {
        for (i in 0 until 4) {
            val x = a.getOrElse(i) { 0 }; val y = b.getOrElse(i) { 0 }
            if (x != y) return if (x > y) 1 else -1
        }
        return 0
    }

    /**
     * Expects at least four elements, which ver always supplies.
     */
    fun fmt(v: IntArray) = "${v[0]}.${v[1]}.${v[2]}.${v[3]}"

    /**
     * Connect and read time out after 8 seconds each. A status outside 2xx throws with the code in
     * its message, and the connection is closed in every case.
     */
    private fun fetch(api: String): String {
        val conn = (URL(api).openConnection() as HttpURLConnection).apply {
            connectTimeout = 8000; readTimeout = 8000; requestMethod = "GET"
            setRequestProperty("User-Agent", "AutoSwipe-Android")
            // The GitHub media type header is also sent to Gitee, whose response is parsed the
            // same way.
            setRequestProperty("Accept", "application/vnd.github+json")
        }
        try {
            val code = conn.responseCode
            if (code !in 200..299) throw RuntimeException("HTTP $code")
            return conn.inputStream.bufferedReader().use { it.readText() }
        } finally { conn.disconnect() }
    }
}
