/*
 * Shares runtime status between the service and the UI as Compose state. The values live only in
 * memory and reset to their defaults whenever the process restarts.
 */
package com.dratelix.autoswipe

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

/**
 * 进程内可观察状态（无需 IPC / DataStore），Compose 通过 state 订阅。
 */
object AppState {
    var serviceEnabled by mutableStateOf(false)
    var ballVisible by mutableStateOf(false)
    var running by mutableStateOf(false)
    var swipeCount by mutableStateOf(0)
    var leftSeconds by mutableStateOf(0)
    var lastGapSeconds by mutableStateOf(0)
}
