/*
 * Downloads an update APK into a cacheDir subfolder, checks it, and hands it to the system
 * installer through a FileProvider content URI. fetchAndInstall runs download on the IO
 * dispatcher. download calls open to follow redirects one hop at a time, streams the body to a
 * part file under a size cap while posting progress to the main looper, then checks length, size,
 * ZIP header, package name and version before renaming the file after the version. install returns
 * NeedPermission when the unknown-apps permission is missing, and the kept file lets retryInstall
 * hand it over again after openInstallPermission.
 */
package com.dratelix.autoswipe

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Handler
import android.os.Looper
import android.provider.Settings
import androidx.core.content.FileProvider
import com.dratelix.autoswipe.ui.tr
import java.io.File
import java.io.FileInputStream
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * 把新版安装包下载好并交给系统的安装器。
 *
 * 文件放在 cacheDir/update 下,经 FileProvider 交出去。
 */
object UpdateApk {

    /** FileProvider 的 authority。 */
    const val AUTHORITY = "com.dratelix.autoswipe.updatefile"
    /**
     * Every file this object creates, renames or deletes lives under this subfolder of cacheDir.
     */
    private const val DIR = "update"

    /** 安装包大小的硬上限,防止无限流把磁盘填满。 */
    private const val MAX_BYTES = 300L * 1024 * 1024

    /** 连这都到不了的文件就不可能是完整安装包,直接判失败而不是交给系统去装。 */
    private const val MIN_BYTES = 512L * 1024

    /** 跟随重定向的上限。 */
    private const val MAX_REDIRECTS = 5

    /** 进度回调的最小间隔。 */
    private const val PROGRESS_GAP_MS = 120L

    /** 缓存目录下的专属子目录。 */
    fun dir(ctx: Context): File = File(ctx.cacheDir, DIR).apply { if (!exists()) mkdirs() }

    /** 清掉旧的安装包和半截文件;[keep] 是当前要交给系统的那个,不删。 */
    fun clean(ctx: Context, keep: File? = null) {
        // listFiles gives null when the folder can't be listed, and then nothing is deleted.
        // Canonical paths are compared so two spellings of the same file still match. A failed
        // delete is ignored.
        dir(ctx).listFiles()?.forEach { f ->
            if (keep == null || f.canonicalPath != keep.canonicalPath) f.delete()
        }
    }

    /** 一次"下载 -> 核对 -> 交给安装器"的结果。 */
    sealed class Outcome {
        /** 安装器已经弹出,剩下的是人的事。 */
        object Started : Outcome()

        /** 没拿到"安装未知应用"的权限,带人去授权页。 */
        object NeedPermission : Outcome()

        /** 失败,[reason] 直接给人看。 */
        data class Failed(val reason: String) : Outcome()
    }

    /**
     * 在 IO 线程下载 [url] 这个安装包并核对,通过后交给安装器;
     * 返回结果和核对通过的文件,供之后用 [retryInstall] 重试。
     *
     * [onProgress] 在主线程上被触发。
     */
    suspend fun fetchAndInstall(
        ctx: Context,
        url: String,
        version: String,
        onProgress: (read: Long, total: Long) -> Unit = { _, _ -> },
    ): Fetched {
        // Any exception from download ends here, and its message becomes the Failed reason, so
        // download reports every rejection by throwing.
        val file = try {
            withContext(Dispatchers.IO) { download(ctx, url, version, onProgress) }
        } catch (e: Exception) {
            // IOException 的 message 是写给用户看的;没有 message 的异常给个兜底。
            return Fetched(Outcome.Failed(e.message?.takeIf { it.isNotBlank() } ?: tr("下载没完成", "Download did not finish")))
        }
        // The verified file is returned even when install yields NeedPermission or Failed, so the
        // caller can pass it to retryInstall later.
        return Fetched(install(ctx, file), file)
    }

    /** [fetchAndInstall] 的结果:判定加上核对通过的文件(失败时为 null)。 */
    data class Fetched(val outcome: Outcome, val apk: File? = null)

    /**
     * 不下载、只把**已经拿到手的**安装包交给系统(给"没授权"那一步用的:授权完回来重试)。
     *
     * 文件若已不在(被清理过)就判失败让人重新下。
     */
    fun retryInstall(ctx: Context, apk: File): Outcome =
        if (apk.exists()) install(ctx, apk)
        else Outcome.Failed(
            tr("安装包已经不在了，请重新下载", "The APK is gone; please download again")
        )

    /** 下载到 cacheDir,最多 [MAX_BYTES] 字节;不是安装包、包名不对、版本不符一律判失败。 */
    fun download(
        ctx: Context,
        url: String,
        version: String,
        onProgress: (Long, Long) -> Unit,
    ): File {
        // 下载前核对地址是否在允许的范围内。
        if (!Updater.allowedDownload(url)) {
            throw IOException(tr("下载地址不在允许的范围内", "Download URL is not an allowed address"))
        }
        /**
         * With no keep file, this removes every earlier APK and leftover part file before a new
         * download starts.
         */
        clean(ctx)
        val tmp = File(dir(ctx), "download.part")
        tmp.delete()

        val conn = open(url)
        try {
            // This is -1 when the server sends no length. Then the early size check passes, only
            // the running count enforces the cap, and no progress is reported.
            val total = conn.contentLengthLong
            if (total > MAX_BYTES) {
                throw IOException(tr("安装包比预期大得多，已中止", "The APK is far larger than expected; aborted"))
            }
            // Progress is posted to the main looper because this loop runs on the IO dispatcher.
            val main = Handler(Looper.getMainLooper())
            var sent = 0L
            var lastPush = 0L
            conn.inputStream.use { input ->
                tmp.outputStream().use { out ->
                    val buf = ByteArray(64 * 1024)
                    while (true) {
                        val n = input.read(buf)
                        // read returns -1 at end of stream, which ends the loop.
                        if (n <= 0) break
                        out.write(buf, 0, n)
                        sent += n
                        // The count already includes the chunk just written, so the part file can
                        // pass the cap by less than one 64 KiB buffer before the abort. The cap is
                        // 314,572,800 bytes.
                        if (sent > MAX_BYTES) {
                            throw IOException(tr("安装包比预期大得多，已中止", "The APK is far larger than expected; aborted"))
                        }
                        val now = System.currentTimeMillis()
                        // lastPush starts at 0, so the first chunk always reports. After that, at
                        // most one update is posted per 120 ms.
                        if (now - lastPush >= PROGRESS_GAP_MS) {
                            lastPush = now
                            if (total > 0) main.post { onProgress(sent, total) }
                        }
                    }
                }
            }
            // The throttle may have skipped the last chunks, so one more update is posted to show
            // the final count.
            if (total > 0) main.post { onProgress(sent, total) }

            // 截断了就别交给安装器。
            if (total > 0 && sent != total) {
                throw IOException(tr("下载不完整（$sent / $total 字节）", "Incomplete download ($sent / $total bytes)"))
            }
            // The limit is 524,288 bytes, and it also applies when the server gave no length.
            if (sent < MIN_BYTES) {
                throw IOException(tr("下载到的文件太小，可能下到了错误页", "The file is too small; probably an error page"))
            }

            // APK 是 ZIP 格式,头两个字节必是 "PK"。
            val head = ByteArray(4)
            // The file is known to hold at least 512 KiB, so these header bytes exist. Only the
            // first two are compared.
            FileInputStream(tmp).use { it.read(head) }
            if (head[0] != 0x50.toByte() || head[1] != 0x4b.toByte()) {
                throw IOException(
                    tr(
                        "下载到的不是安装包（可能被网络劫持或 CDN 出错）",
                        "That is not an APK (network tampering or a CDN error)"
                    )
                )
            }

            // 包名得是本应用。
            val pkg = packageInfo(ctx, tmp)
            // A null result means the system could not parse the file as a package archive.
            if (pkg == null || pkg.first != ctx.packageName) {
                throw IOException(
                    tr("下载到的不是本应用的安装包", "The downloaded file is not this app's APK")
                )
            }
            // 两边都能解析时,版本号须与预期一致。
            val gotVersion = pkg.second
            // The version check is skipped when either string is blank or either one fails to
            // parse. When both parse, any difference fails, newer as well as older.
            if (gotVersion.isNotBlank() && version.isNotBlank()) {
                val a = Updater.ver(gotVersion)
                val b = Updater.ver(version)
                if (a != null && b != null && Updater.cmp(a, b) != 0) {
                    throw IOException(
                        tr(
                            "下载到的版本是 v$gotVersion，不是 v$version",
                            "Got v$gotVersion, expected v$version"
                        )
                    )
                }
            }
        } finally {
            // This runs on every path, including each rejection thrown above.
            conn.disconnect()
        }

        // 用版本号命名。
        val final = File(dir(ctx), "AutoSwipe-$version.apk")
        /**
         * The file is named after the expected version, not the version read from the package.
         */
        if (final.exists()) final.delete()
        /**
         * When the rename fails, the file is copied and the part file is deleted.
         */
        if (!tmp.renameTo(final)) {
            // rename 不行时退化成拷贝。
            tmp.copyTo(final, overwrite = true)
            tmp.delete()
        }
        return final
    }

    /** 用系统解析 APK(只读元数据,不执行它)。取不到返回 null。 */
    private fun packageInfo(ctx: Context, file: File): Pair<String, String>? {
        // Flags 0 ask only for basic fields. A null versionName becomes an empty string, which
        // turns off the version check in download.
        val info = ctx.packageManager.getPackageArchiveInfo(file.absolutePath, 0) ?: return null
        return info.packageName to (info.versionName ?: "")
    }

    /** 本应用是否被允许安装应用(Android 8+ 的"安装未知应用"开关)。 */
    fun canInstall(ctx: Context): Boolean = try {
        // Any exception here counts as not allowed, so install returns NeedPermission.
        ctx.packageManager.canRequestPackageInstalls()
    } catch (_: Exception) {
        false
    }

    /**
     * 把文件交给系统安装器,由**系统**弹确认框。
     */
    fun install(ctx: Context, apk: File): Outcome {
        // 没有权限时先带人去授权。
        if (!canInstall(ctx)) return Outcome.NeedPermission
        val uri: Uri = try {
            // FileProvider throws IllegalArgumentException when the file is outside the paths
            // configured for this authority, and that is reported as Failed.
            FileProvider.getUriForFile(ctx, AUTHORITY, apk)
        } catch (e: Exception) {
            return Outcome.Failed(
                tr(
                    "没法把安装包交给系统（${e.javaClass.simpleName}）",
                    "Could not hand the APK to the system (${e.javaClass.simpleName})"
                )
            )
        }
        val intent = Intent(Intent.ACTION_VIEW).apply {
            setDataAndType(uri, "application/vnd.android.package-archive")
            // 让安装器能读这个 content:// 地址。
            addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
            // NEW_TASK is required to start an activity from a context that is not an Activity.
            addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        }
        return try {
            ctx.startActivity(intent)
            // Started only means the installer screen opened, not that the update was installed.
            Outcome.Started
        } catch (e: Exception) {
            Outcome.Failed(
                tr("没能打开安装界面（${e.javaClass.simpleName}）",
                    "Could not open the installer (${e.javaClass.simpleName})")
            )
        }
    }

    /** 直接带到"安装未知应用"的设置页;打不开时退到安全设置页。 */
    fun openInstallPermission(ctx: Context) {
        // The package URI points the settings screen at this app's own toggle.
        val pkgUri = Uri.parse("package:${ctx.packageName}")
        val intent = Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, pkgUri)
            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        try {
            ctx.startActivity(intent)
        } catch (_: Exception) {
            // If the fallback screen also fails to open, the error is swallowed and nothing
            // happens.
            try {
                ctx.startActivity(
                    Intent(Settings.ACTION_SECURITY_SETTINGS)
                        .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                )
            } catch (_: Exception) {
            }
        }
    }

    /**
     * 打开连接。跟随重定向时**逐跳**重新过 [Updater.allowedDownload]。
     */
    private fun open(url0: String): HttpURLConnection {
        var url = url0
        var hops = 0
        while (true) {
            val conn = (URL(url).openConnection() as HttpURLConnection).apply {
                // Automatic redirects are off so that each Location can be checked by
                // Updater.allowedDownload before it is followed.
                instanceFollowRedirects = false
                connectTimeout = 15000
                readTimeout = 30000
                requestMethod = "GET"
                setRequestProperty("User-Agent", "AutoSwipe-Android")
                setRequestProperty("Accept", "*/*")
            }
            // Reading responseCode is what sends the request.
            when (conn.responseCode) {
                in 300..399 -> {
                    val loc = conn.getHeaderField("Location")
                    conn.disconnect()
                    // hops is increased after the compare. The first redirect checks 0 and the
                    // sixth checks 5, so at most five redirects are followed.
                    if (loc.isNullOrBlank() || hops++ >= MAX_REDIRECTS) {
                        throw IOException(tr("下载地址跳转异常", "Unexpected redirect on the download URL"))
                    }
                    url = URL(URL(url), loc).toString()
                    if (!Updater.allowedDownload(url)) {
                        throw IOException(
                            tr("下载被转到了不允许的地址", "The download was redirected to a disallowed address")
                        )
                    }
                }
                in 200..299 -> return conn
                else -> {
                    val code = conn.responseCode
                    conn.disconnect()
                    throw IOException(tr("下载失败（HTTP $code）", "Download failed (HTTP $code)"))
                }
            }
        }
    }
}
