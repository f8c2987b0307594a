package com.dratelix.autoswipe

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import com.dratelix.autoswipe.ui.AutoSwipeTheme

class MainActivity : ComponentActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The whole screen is Compose: AppRoot inside the app theme.
        setContent {
            AutoSwipeTheme {
                AppRoot()
            }
        }
    }
}
