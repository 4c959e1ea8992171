/*
 * The two values that BackgroundOrForegroundObservable publishes and Toaster checks.
 */
package com.lanvino.common.modules.android

enum class BackgroundOrForegroundState {
    FOREGROUND, BACKGROUND
}
