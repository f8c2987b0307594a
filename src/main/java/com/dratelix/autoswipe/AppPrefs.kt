/*
 * Holds every persisted setting as Compose state backed by one SharedPreferences file. init must
 * run first: it opens the store, computes the locale and time-zone fingerprint, and loads each
 * value, replacing unknown strings with defaults. The update and save methods then set the state,
 * which recomposes every reader, and write it back asynchronously through apply. Before init they
 * change only memory, because sp is still null. getResolvedUpdateSource turns the stored choice
 * into a concrete source name.
 */
package com.dratelix.autoswipe

import android.content.Context
import android.content.SharedPreferences
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import java.util.Locale
import java.util.TimeZone

/**
 * 进程内偏好存储，统一管理所有持久化偏好（均为 Compose 可观察状态）。
 *
 * 除基础状态（主题/语言/悬浮球位置）外，还包括熄屏暂停、更新源、自动检查更新等行为开关。
 */
object AppPrefs {
    /**
     * Null until init runs; every write uses safe calls, so setters called earlier update the
     * state but persist nothing.
     */
    private var sp: SharedPreferences? = null

    /**
     * Compose 可观察的 themeMode。
     * 任何在 Compose 作用域中读取本字段的地方都会订阅变化。
     */
    var themeMode: String by mutableStateOf("system")
        private set

    var ballVisible: Boolean by mutableStateOf(false)
        private set
    /**
     * A value of -1 in either coordinate means no saved position, and BallController then falls
     * back to its default spot.
     */
    var ballX: Int by mutableStateOf(-1)
        private set
    var ballY: Int by mutableStateOf(-1)
        private set

    // ------------------------------------------------------------
    // 以下为更新逻辑与运行行为相关偏好
    // ------------------------------------------------------------

    /** 是否在应用启动时自动检查更新。 */
    var autoCheck: Boolean by mutableStateOf(true)
        private set

    /** 日志/提示语言："zh" 或 "en"，默认跟随系统语言。 */
    var lang: String by mutableStateOf("zh")
        private set

    /** 熄屏时是否暂停刷取、解锁后恢复；默认 true。 */
    var pauseOnScreenOff: Boolean by mutableStateOf(true)
        private set

    /**
     * 更新源偏好："gitee" / "github" / "auto"。
     * 默认 "auto"。
     */
    var updateSource: String by mutableStateOf("auto")
        private set

    /**
     * 基于系统语言/时区的“应优先走国内更新源”判定，[init] 时一次性确定（纯环境指纹，
     * 与用户 updateSource 设置无关）。命中其一即判为国内用户：
     *  - 语言为空或为中文（zh 前缀）；
     *  - 设备时区偏移恰为 UTC+8。
     * 其余情况返回 false。
     * 无法读取环境时保守返回 true。
     */
    var envPrefersGitee: Boolean by mutableStateOf(true)
        private set

    fun init(ctx: Context) {
        // Repeat calls do nothing, so the first Context wins and the fingerprint is never computed
        // again.
        if (sp != null) return
        sp = ctx.applicationContext.getSharedPreferences("autoswipe", Context.MODE_PRIVATE)
        // 环境指纹要在首次使用前确定，一次性缓存到进程生命周期
        envPrefersGitee = detectGiteePreference(ctx)
        // Only light or dark survive here; any other stored text becomes system, the same
        // normalization that updateTheme applies.
        themeMode = sp!!.getString("themeMode", "system")
            ?.takeIf { it == "light" || it == "dark" } ?: "system"
        ballVisible = sp!!.getBoolean("ballVisible", false)
        ballX = sp!!.getInt("ballX", -1)
        ballY = sp!!.getInt("ballY", -1)

        autoCheck = sp!!.getBoolean("autoCheck", true)
        pauseOnScreenOff = sp!!.getBoolean("pauseOnScreenOff", true)

        // 语言偏好：已持久化用持久化值；首次启动按系统语言（中→zh，其他→en）。
        val savedLang = sp!!.getString("lang", null)?.takeIf { it == "zh" || it == "en" }
        // A stored value other than zh or en is discarded, and the system language is used
        // instead.
        lang = savedLang ?: detectSystemLang(ctx)

        // 更新源偏好默认 auto
        updateSource = sp!!.getString("updateSource", "auto")
            ?.takeIf { it == "gitee" || it == "github" || it == "auto" } ?: "auto"
    }

    fun updateLang(v: String) {
        // Any input except en, including an empty string, is stored as zh.
        lang = if (v == "en") "en" else "zh"
        sp?.edit()?.putString("lang", lang)?.apply()
    }

    fun updatePauseOnScreenOff(v: Boolean) {
        pauseOnScreenOff = v
        sp?.edit()?.putBoolean("pauseOnScreenOff", v)?.apply()
    }

    /** 切换主题并触发 Compose 重组（经 mutableStateOf 赋值即触发）。 */
    fun updateTheme(v: String) {
        themeMode = if (v == "light" || v == "dark") v else "system"
        sp?.edit()?.putString("themeMode", themeMode)?.apply()
    }
    fun markBallVisible(v: Boolean) {
        // Returns early when the value is unchanged, so no redundant write is made.
        if (ballVisible == v) return
        ballVisible = v
        sp?.edit()?.putBoolean("ballVisible", v)?.apply()
    }
    fun saveBallPos(x: Int, y: Int) {
        // Both coordinates go into one edit, so x and y are saved together.
        ballX = x; ballY = y
        sp?.edit()?.putInt("ballX", x)?.putInt("ballY", y)?.apply()
    }

    fun updateAutoCheck(v: Boolean) {
        autoCheck = v
        sp?.edit()?.putBoolean("autoCheck", v)?.apply()
    }
    fun updateUpdateSource(v: String) {
        // Unrecognized values fall back to auto instead of being rejected.
        updateSource = if (v == "gitee" || v == "github") v else "auto"
        sp?.edit()?.putString("updateSource", updateSource)?.apply()
    }
    /** 将 "auto" 解析为实际源，供更新器使用（用户显式设置优先）。 */
    fun getResolvedUpdateSource(): String = when {
        // An explicit gitee or github choice is returned unchanged; only auto defers to
        // Updater.preferGitee.
        updateSource == "gitee" || updateSource == "github" -> updateSource
        else -> if (Updater.preferGitee()) "gitee" else "github"
    }

    /**
     * 首次启动按系统语言映射 UI/日志语言：中文系统→zh，其余→en。
     * 取 LocaleList 首选语言；读取失败时返回 zh。
     */
    private fun detectSystemLang(ctx: Context): String {
        return try {
            // Reads the first locale in the configuration; for example, zh-TW has language zh and
            // maps to zh, while fr maps to en.
            val tag = ctx.resources.configuration.locales[0]?.language?.lowercase(Locale.ROOT).orEmpty()
            if (tag.startsWith("zh")) "zh" else "en"
        } catch (_: Exception) {
            "zh"
        }
    }

    /**
     * 综合判定是否应默认走 Gitee 国内源。命中其一即国内：
     *  - 首选语言为空或为中文（zh 前缀）；
     *  - 设备时区当前偏移恰为 UTC+8（28800000 ms）。
     * 环境字段读取失败时保守返回 true。
     */
    private fun detectGiteePreference(ctx: Context): Boolean {
        val tag = try {
            // A null locale or a failed read yields an empty tag, which the isBlank check below
            // counts as Chinese.
            ctx.resources.configuration.locales[0]?.language?.lowercase(Locale.ROOT).orEmpty()
        } catch (_: Exception) {
            ""
        }
        // 语言未知或显式中文系统：直接走国内源
        if (tag.isBlank() || tag.startsWith("zh")) return true
        // 时区偏移为 +8 小时
        val offset = try {
            // getOffset at the current instant includes daylight saving, so a zone at UTC+7 in
            // winter and UTC+8 in summer matches only in summer.
            TimeZone.getDefault().getOffset(System.currentTimeMillis())
        } catch (_: Exception) { null }
        // A failed read, which gives a null offset, also returns true; UTC+9 gives 32400000, so it
        // returns false.
        return offset == null || offset == 8 * 60 * 60 * 1000
    }
}
