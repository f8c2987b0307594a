/*
 * MainActivity only installs AppRoot inside the app theme. AppRoot keeps four pieces of remembered
 * state: the two permission flags and the two dialog flags. The permission flags are read once at
 * first composition and again on each ON_RESUME, so returning from system settings updates the
 * home screen. If the ball was marked visible and overlay is still allowed, a one-time effect
 * starts BallService again. The home screen and the settings dialog share one toggleBall lambda,
 * and every settings screen opens through startSettings.
 */
package com.dratelix.autoswipe

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.provider.Settings
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalLifecycleOwner
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import com.dratelix.autoswipe.ui.AutoSwipeTheme
import com.dratelix.autoswipe.ui.AutoUpdateGate
import com.dratelix.autoswipe.ui.BrandBlue
import com.dratelix.autoswipe.ui.HomeScreen
import com.dratelix.autoswipe.ui.LifecycleObserverDisposable
import com.dratelix.autoswipe.ui.ManualUpdateDialog
import com.dratelix.autoswipe.ui.REPO_URL
import com.dratelix.autoswipe.ui.SettingsDialog
import com.dratelix.autoswipe.ui.openUrlInBrowser
import com.dratelix.autoswipe.ui.tr

class MainActivity : ComponentActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContent {
            AutoSwipeTheme {
                AppRoot()
            }
        }
    }
}

/**
 * 整个界面：标题栏 + 首页，外加设置、手动检查更新两个弹窗和启动时的自动检查。
 * 两个权限状态在每次回到前台（ON_RESUME）时重新读取。
 */
@Composable
fun AppRoot() {
    val ctx = LocalContext.current
    // Lifecycle resumes update these values; a plain recomposition does not read them again.
    var accessibilityOn by remember { mutableStateOf(SwipeAccessibilityService.isEnabled(ctx)) }
    var overlayOn by remember { mutableStateOf(SwipeAccessibilityService.canOverlay(ctx)) }
    var showSettings by remember { mutableStateOf(false) }
    var showUpdate by remember { mutableStateOf(false) }

    val lifecycle = LocalLifecycleOwner.current.lifecycle
    // Keyed on the lifecycle, so the observer is registered again if the owner changes. The
    // returned LifecycleObserverDisposable is the effect's cleanup.
    DisposableEffect(lifecycle) {
        val observer = LifecycleEventObserver { _, ev ->
            if (ev == Lifecycle.Event.ON_RESUME) {
                accessibilityOn = SwipeAccessibilityService.isEnabled(ctx)
                overlayOn = SwipeAccessibilityService.canOverlay(ctx)
            }
        }
        lifecycle.addObserver(observer)
        LifecycleObserverDisposable(lifecycle, observer)
    }
    // 上次退出时小球还开着：有悬浮窗权限就把它放回来。
    LaunchedEffect(Unit) {
        // The Unit key runs this once each time AppRoot enters composition, not on every
        // recomposition.
        if (AppPrefs.ballVisible && SwipeAccessibilityService.canOverlay(ctx)) BallService.start(ctx)
    }

    // There are three cases. A visible ball is stopped. Missing overlay permission opens its
    // settings without starting anything. Otherwise the service starts, and its showBall records
    // the visible flag itself.
    val toggleBall: () -> Unit = {
        if (AppState.ballVisible) {
            BallService.stop(ctx)
            // The pref is cleared here and not in BallService.onDestroy, so this is how the
            // restore effect above learns that the ball was switched off.
            AppPrefs.markBallVisible(false)
        } else if (!SwipeAccessibilityService.canOverlay(ctx)) {
            openOverlaySettings(ctx)
        } else {
            BallService.start(ctx)
        }
    }

    Surface(modifier = Modifier.fillMaxSize(), color = MaterialTheme.colorScheme.background) {
        Column(modifier = Modifier.fillMaxSize()) {
            Row(
                modifier = Modifier.fillMaxWidth().padding(start = 16.dp, top = 8.dp, end = 4.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Text(tr("自动翻页", "AutoSwipe"), fontSize = 20.sp, fontWeight = FontWeight.Bold,
                    color = MaterialTheme.colorScheme.onBackground)
                Spacer(Modifier.width(8.dp))
                Surface(shape = RoundedCornerShape(6.dp), color = BrandBlue.copy(alpha = 0.1f),
                    content = ComposableSingletonsMainActivity.titleBadge)
                Spacer(Modifier.weight(1f))
                IconButton(onClick = { showSettings = true }, content = ComposableSingletonsMainActivity.settingsIcon)
            }
            HomeScreen(
                accessibilityOn = accessibilityOn,
                overlayOn = overlayOn,
                onOpenAccessibility = {
                    startSettings(ctx, Intent(Settings.ACTION_ACCESSIBILITY_SETTINGS))
                },
                onOpenOverlay = { openOverlaySettings(ctx) },
                onToggleBall = toggleBall,
                onStart = { SwipeAccessibilityService.instance?.start() },
                onStop = { SwipeAccessibilityService.instance?.stop() },
                onOpenRepo = { openUrlInBrowser(ctx, REPO_URL) },
            )
        }
    }

    // The dialogs compose after the Surface. Because each dialog has its own flag, opening the
    // update check does not close settings.
    if (showSettings) {
        SettingsDialog(
            onClose = { showSettings = false },
            onCheckUpdate = { showUpdate = true },
            onToggleBall = toggleBall,
        )
    }
    if (showUpdate) ManualUpdateDialog(onClose = { showUpdate = false })
    // Composed on every pass, whatever the dialog flags are.
    AutoUpdateGate()
}

/** 本应用的悬浮窗权限页。 */
private fun openOverlaySettings(ctx: Context) {
    // The package URI points the screen at this app's entry.
    startSettings(ctx, Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, Uri.parse("package:${ctx.packageName}")))
}

private fun startSettings(ctx: Context, intent: Intent) {
    // Any failure to launch is dropped silently, with no message to the user. NEW_TASK is added to
    // every intent passed in.
    runCatching { ctx.startActivity(intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)) }
}
