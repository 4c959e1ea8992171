package com.lanvino.common.controller

/**
 * How this build of the client behaves: debug checks, and whether TLS certificates are forced to
 * be accepted (never, unless a debug build is told to).
 */
class ClientConfig private constructor() {

    @Volatile
    private var debugMode = false

    fun isDebugMode(): Boolean = debugMode

    fun setDebugMode(debugMode: Boolean) {
        this.debugMode = debugMode
    }

    fun shouldForceSslIgnore(): Boolean = false

    companion object {
        private val instance = ClientConfig()

        @JvmStatic
        fun get(): ClientConfig = instance
    }
}
