/*
 * Loads persisted preferences once per process, before any component reads AppPrefs.
 */
package com.dratelix.autoswipe

import android.app.Application

/**
 * 进程级入口：最早介入的生命周期点。
 *  - 初始化偏好存储（AppPrefs.init）
 */
class App : Application() {
    override fun onCreate() {
        super.onCreate()
        AppPrefs.init(this)
    }
}
