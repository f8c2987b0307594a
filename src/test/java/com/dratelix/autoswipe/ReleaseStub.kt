package com.dratelix.autoswipe

import java.io.File
import java.net.Socket

/**
 * Runs stubs/ReleaseServer.java (the GitHub / Gitee release stand-in) once per JVM and lays out
 * its releases folder: <root>/<source>/<tag>/{notes.md, *.apk, draft}.
 */
object ReleaseStub {
    var root = File("target/stub-releases")
        private set

    fun start(dir: File = root) {
        root = dir
        root.mkdirs()
        if (listening()) return
        val tls = System.getProperty("stub.tls") ?: "target/stub-tls"
        val pass = System.getProperty("stub.pass") ?: "stubpass"
        val p = ProcessBuilder(File(System.getProperty("java.home"), "bin/java").path,
            "stubs/ReleaseServer.java", root.absolutePath, "$tls/server.p12", pass)
            .redirectErrorStream(true).redirectOutput(File("target/stub-server.log")).start()
        Runtime.getRuntime().addShutdownHook(Thread { p.destroy() })
        repeat(150) { if (listening()) return; Thread.sleep(100) }
        error("release stand-in did not start: " + File("target/stub-server.log").readText())
    }

    private fun listening() = runCatching { Socket("127.0.0.1", 443).close() }.isSuccess

    /** Every source down (no folder at all). */
    fun clear() { root.deleteRecursively(); root.mkdirs() }

    /** A source that answers, with no releases yet. */
    fun source(name: String) = File(root, name).apply { mkdirs() }

    fun release(source: String, tag: String, notes: String = "", apks: Map<String, ByteArray> = emptyMap(),
                draft: Boolean = false) {
        val dir = File(source(source), tag).apply { mkdirs() }
        File(dir, "notes.md").writeText(notes)
        apks.forEach { (name, bytes) -> File(dir, name).writeBytes(bytes) }
        if (draft) File(dir, "draft").writeText("")
    }
}
