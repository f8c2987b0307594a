/*
 * Holds two reusable composable lambdas for the settings dialog: a short RowScope button label and
 * a no-op content slot.
 */
package com.dratelix.autoswipe.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.sp

object ComposableSingletonsSettingsDialog {
    internal val checkLabel: @Composable() RowScope.() -> Unit = {
        Text(text = tr(zh = "检查更新", en = "Check"), fontSize = 13.5.sp)
    }

    /**
     * Draws nothing; can fill any required composable slot.
     */
    internal val empty: @Composable() () -> Unit = {
    }
}
