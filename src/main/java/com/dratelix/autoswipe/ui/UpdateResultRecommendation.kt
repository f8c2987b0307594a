/*
 * Draws a small recommendation tag in the accent colour, with stronger wording when strong is
 * true.
 */
package com.dratelix.autoswipe.ui

import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/** 推荐标签；文字由 [strong] 决定。 */
@Composable
internal fun UpdateResultRecommendation(strong: Boolean, accent: Color) {
    // True gives the "strongly recommended" pair and false the plain one; each pair goes to tr as
    // Chinese and English.
    val tag = if (strong) tr("强烈建议更新", "Strongly recommended") else tr("建议更新", "Recommended")
    // Padding of 9dp sideways and 3dp vertically surrounds the 11sp text; no background is set
    // here.
    Text(tag, modifier = Modifier.padding(horizontal = 9.dp, vertical = 3.dp), color = accent, fontSize = 11.sp)
}
