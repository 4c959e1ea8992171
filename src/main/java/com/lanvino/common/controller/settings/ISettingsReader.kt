package com.lanvino.common.controller.settings

/** Typed reads of a settings store keyed by [K]. */
interface ISettingsReader<K> {
    fun getBool(key: K): Boolean
    fun getStr(key: K): String
    fun getInt(key: K): Int
}
