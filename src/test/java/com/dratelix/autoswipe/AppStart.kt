package com.dratelix.autoswipe

import android.graphics.Bitmap
import android.graphics.Canvas
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.isRoot
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import java.io.File
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowDialog

/**
 * Not a test (surefire skips the name): starts the app as Android would, App then MainActivity,
 * with the release stand-in serving -Dreleases (default target/stub-releases), waits for the
 * launch's update check, prints every text on screen and writes target/screen.png.
 * mvn -q test -Dtest=AppStart -Dsurefire.failIfNoSpecifiedTests=false [-Dreleases=DIR]
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
class AppStart {
    init { ReleaseStub.start(File(System.getProperty("releases") ?: "target/stub-releases")) }

    @get:Rule val compose = createAndroidComposeRule<MainActivity>()

    @Test
    fun start() {
        // The launch check is allowed 20 s; wait for it as a person would.
        compose.mainClock.advanceTimeBy(1500)
        Thread.sleep(2000)
        compose.waitForIdle()
        compose.onAllNodes(isRoot()).fetchSemanticsNodes().forEach { root -> printTexts(root) }
        // The activity, and a showing dialog centred over it behind a dim, as a person sees them.
        val main = compose.activity.window.decorView
        val bitmap = Bitmap.createBitmap(main.width, main.height, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(bitmap)
        main.draw(canvas)
        ShadowDialog.getLatestDialog()?.takeIf { it.isShowing }?.window?.decorView?.let { d ->
            canvas.drawColor(0x99000000.toInt())
            canvas.translate((main.width - d.width) / 2f, (main.height - d.height) / 2f)
            d.draw(canvas)
        }
        File("target/screen.png").outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("screenshot: target/screen.png")
    }

    private fun printTexts(node: SemanticsNode) {
        node.config.getOrNull(SemanticsProperties.Text)?.forEach { println(it.text) }
        node.config.getOrNull(SemanticsProperties.ContentDescription)?.forEach { println("[$it]") }
        node.children.forEach { printTexts(it) }
    }
}
