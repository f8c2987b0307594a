/*
 * Shows the close button's label inside a Row, choosing its wording from the shared pleading flag.
 */
package com.dratelix.autoswipe.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.unit.sp

/** 关闭按钮的文字：劝说中显示“关闭”，否则“以后再说”。 */
@Composable
internal fun RowScope.UpdateResultCloseText(pleading: MutableState<Boolean>) {
    // Reading pleading.value during composition makes the label recompose whenever that flag
    // flips.
    Text(
        if (pleading.value) tr("关闭", "Close") else tr("以后再说", "Later"),
        fontSize = 12.5.sp,
    )
}
