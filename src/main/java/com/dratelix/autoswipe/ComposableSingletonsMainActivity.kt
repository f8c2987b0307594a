/*
 * Holds two composable lambdas for the title bar, stored as object properties. They are built
 * once, not on each recomposition of AppRoot. AppRoot passes them as content slots: one to the
 * badge Surface and one to the settings IconButton. Both build their strings through tr, so their
 * text is fixed by what tr returns when they compose.
 */
package com.dratelix.autoswipe

import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Settings
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.dratelix.autoswipe.ui.BrandBlue
import com.dratelix.autoswipe.ui.tr

internal object ComposableSingletonsMainActivity {
    /**
     * The badge's colour and shape come from the Surface that hosts it in AppRoot.
     */
    val titleBadge: @Composable (() -> Unit) = @Composable {
        Text(
            text = tr("2–30 秒随机", "2–30 s random"),
            modifier = Modifier.padding(horizontal = 7.dp, vertical = 2.dp),
            color = BrandBlue,
            fontSize = 10.sp,
        )
    }

    /**
     * The tint follows the current theme's onSurfaceVariant.
     */
    val settingsIcon: @Composable (() -> Unit) = @Composable {
        Icon(
            Icons.Filled.Settings, contentDescription = tr("设置", "Settings"),
            modifier = Modifier.size(22.dp),
            tint = MaterialTheme.colorScheme.onSurfaceVariant,
        )
    }
}
